/*
 * Declares storage of byte arrays under string names: store, read, raw read, list, exists, evict,
 * delete and flush, plus two writes that return an int, one of which can throw ErrorCodeException
 * like delete.
 */
package unnamed;

public interface FileStore
{
  public abstract int getId(String paramString);

  public abstract boolean store(String paramString,byte[] paramArrayOfByte);

  public abstract void evict(String paramString);

  public abstract byte[] read(String paramString);

  public abstract byte[] readRaw(String paramString);

  public abstract String[] list(String paramString);

  public abstract void delete(String paramString)
          throws ErrorCodeException;

  public abstract void flush();

  public abstract boolean exists(String paramString);

  public abstract int writeFile(byte[] paramArrayOfByte, String paramString);

  public abstract int writeVerified(byte[] paramArrayOfByte, String paramString)
          throws ErrorCodeException;

  public abstract void close3();
}
