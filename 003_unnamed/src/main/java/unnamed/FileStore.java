/*
 * Declares the storage operations the program relies on: sized reads and writes of named files,
 * backup reads, directory listing and creation, blob and chunk writes, flushing and syncing.
 */
package unnamed;

public interface FileStore {
    int getLength(String name);

    boolean writeFile(String name, byte[] data);

    void deleteFile(String name);

    byte[] readFile(String name);

    byte[] readBackup(String name);

    String[] listFiles(String dir);

    void ensureDirectory(String dir) throws ErrorCodeException;

    void flush();

    void sync();

    int writeBlob(byte[] data, String path) throws ErrorCodeException;

    int writeChunk(byte[] data, String path);

    boolean exists(String name);
}
