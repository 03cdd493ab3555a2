package unnamed;

/**
 * File store addressed by path strings, with directories made by makeDir.
 */
public interface Storage {
    boolean exists(String file);
    int getLength(String file);
    int append2(byte[] data, String file);
    int writeAt(byte[] data, String file);
    byte[] read(String file);
    byte[] readFile(String dir);
    
    void delete(String file);
    boolean write(String file, byte[] data);
    void makeDir(String dir);
    void savePreferences();
    
    String[] list(String dir);
}
