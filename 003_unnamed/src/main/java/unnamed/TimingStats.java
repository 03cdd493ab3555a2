/*
 * Single shared instance that holds six TimingRecords and a nesting depth. getTimer and
 * getAltTimer select a record from boolean flags. enter raises the depth and logs an event through
 * FixedVector, and switches to the degraded flag from depth three onward. The depth only returns
 * to zero through reset, which leaves maxDepth and the timers untouched; resetTimers clears the
 * timers separately.
 */
package unnamed;

public final class TimingStats {

  public static int getDefaultLevel() {
    return 0;
  }
  
  public static boolean isEnabledByDefault() {
    return true;
  }

  private static final TimingStats instance = new TimingStats();
  
  private final TimingRecord primaryTimer = new TimingRecord();
	private final TimingRecord nestedSecondaryTimer = new TimingRecord();   
  
  private final TimingRecord nestedPrimaryTimer = new TimingRecord();
	private final TimingRecord secondaryTimer = new TimingRecord();  
  private final TimingRecord altOnTimer = new TimingRecord();
	private final TimingRecord altOffTimer = new TimingRecord();   
  private boolean enoughMemorySeen;
  
  public boolean degraded;
  
  private int depth;
  
  private int maxDepth;
  
  
  private TimingStats() {
		reset();
	}
  
  public final boolean hasSeenEnoughMemory() {
		return checkEnoughMemory();
	}
  
  private boolean checkEnoughMemory() {
  	// The flag is sticky: once free memory reaches 16384 it stays true until reset.
  	enoughMemorySeen |= AppState.getMemoryStats().freeMemory >= 16384;
  	return enoughMemorySeen;
  }
  
  public final boolean isMaxDepthZero() {
		return maxDepth <= 0;
	}
  
  public static TimingStats getInstance() {
  	return instance; 
  }
	
  public final int getStateCode() {
  	// Returns 1 once enter has run since the last reset, otherwise 2.
  	return (depth > 0) ? 1 : 2;
  }

  public final boolean isAtRoot() {
		return depth <= 0;
	}
  
  public final boolean isNotNested() {
		return depth <= 1;
	}  
  
  public final TimingRecord getTimer(boolean isPrimaryTimer, boolean isNested) {
  	if (isNested) {
  		return isPrimaryTimer ? this.nestedPrimaryTimer : this.nestedSecondaryTimer;
  	} else {
  		return isPrimaryTimer ? this.primaryTimer : this.secondaryTimer;
  	}
  }
  
  public final TimingRecord getAltTimer(boolean flag) {
  	return flag ? this.altOnTimer : this.altOffTimer;
  }
  
  public final String describe() {
    // Builds a compact status string from the state code, depth, nesting and memory flags; the
    // last part is always "Fr".
    return new StringBuffer().append(getStateCode()).append("-").append(0).append(",m").append(depth).append(",").append(isNotNested() ? "F," : "nF,").append(checkEnoughMemory() ? "T," : "nT,").append(!checkEnoughMemory() ? "Sn," : "Fn,").append(1 == 0 ? "Sr" : "Fr").toString();
  }
  
  /**
   * Depth 1 logs "t"; depth 2 logs "f" for a flipped tile, otherwise it recurses to depth 3, which
   * marks the stats degraded. Any deeper call degrades too.
   */
  public final void enter(MapTileLoader tile) {
  	depth++;
  	maxDepth = Math.max(maxDepth, depth);
  	switch (depth) {
  		default: {
  			markDegraded();
  			break;
  		}
  		case 1: {
  			FixedVector.logEvent(depth, "t");
  			break;
  		}
  		case 2: {
  			if (tile.flipped) {
  				FixedVector.logEvent(depth, "f");
  			} else {
  				enter(tile);
  			}
  			break;
  		}
  	}
  }
  
  public final void markDegraded() {
    degraded = true;
    FixedVector.logEvent(depth, "d");
  }
  
  /**
   * Does not clear maxDepth or the timers, so isMaxDepthZero and the recorded times survive a
   * reset.
   */
  public final void reset() {
    this.enoughMemorySeen = false;
    this.degraded = false;
    this.depth = 0;
  }
  
  public final void resetTimers() {
    FixedVector.resetAll(this.nestedPrimaryTimer, this.primaryTimer, this.nestedSecondaryTimer, this.secondaryTimer, this.altOnTimer, this.altOffTimer);
  }
  
}
