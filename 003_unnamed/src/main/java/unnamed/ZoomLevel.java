/*
 * Twenty-two zoom levels whose scale doubles from 256 at level 1, so level 3 has 1024.
 */
package unnamed;

/** 줌 레벨별 스케일 값 */
public final class ZoomLevel {
	
	public final int level;
	public final int scale;
	private static final ZoomLevel[] LEVELS=new ZoomLevel[22];
	static{
		int span=256;
		for(int i=1; i<=22; ++i){
			ZoomLevel.LEVELS[i-1]=new ZoomLevel(i,span);
			span<<=1;
		}
	}
	/**
	 * Levels outside 1 to 22 give null.
	 */
	public static ZoomLevel ofLevel(final int level){ return (level<1||level>22)?null:ZoomLevel.LEVELS[level-1]; }
	/** 더 낮은 줌 레벨(레벨 7 이하에서는 두 단계 아래) */
	public final ZoomLevel previous(){ return (level>7)?ZoomLevel.ofLevel(level-1):ZoomLevel.ofLevel(level-2); }
	/**
	 * Levels below 7 step up by two (5 gives 7); level 22 gives null.
	 */
	public final ZoomLevel next(){ return (level<7)?ZoomLevel.ofLevel(level+2):ZoomLevel.ofLevel(level+1); }
	
	public final int rescale(final int value,final int scale){
		// Shifts by the level difference: at level 10, scale 8 shifts right by 2.
		return (this.level>=scale)?(value>>this.level-scale):(value<<scale-this.level);
	}
	
	/** 더 세밀한 줌인지(level이 더 큰지) 비교 */
	public final boolean isFinerThan(final ZoomLevel o){ return this.level>o.level; }
	
	/**
	 * Integer division, so a coarser target gives 0.
	 */
	public final int ratioTo(final ZoomLevel zoomLevel){ return zoomLevel.scale/this.scale; }
	/** 지구 둘레(40,076,000) 기준 길이를 픽셀로 환산(최소 1) */
	public final int toPixels(final int lat_mmd){
		// The long product keeps large lengths from overflowing int.
		return Math.max((int)(lat_mmd*((long)this.scale)/40076000L),1);
	}
	public final String toString() {
		return super.toString();
	}
	
	private ZoomLevel(final int level,final int scale){
		this.level=level;
		this.scale=scale;
	}
}
