/*
 * Declares file operations addressed by path strings: read, write, delete, length and directory
 * listing, with separate try variants, plus saving preferences.
 */
package unnamed;

/**
 * File store addressed by path strings.
 */
public interface Storage {
    boolean tryDeleteFile(String file);
    int getLength(String file);
    int tryWriteFile(byte[] data, String file);
    int writeFile(byte[] data, String file);
    byte[] read(String file);
    byte[] readFile(String dir);
    
    void delete(String file);
    boolean write(String file, byte[] data);
    void deleteFile(String file);
    void savePreferences();
    
    String[] list(String dir);
}
