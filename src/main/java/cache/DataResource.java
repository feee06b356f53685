package cache;

/**
 * A cached resource: the class of the data it holds, its size in bytes, the data, and release.
 */
public interface DataResource {

  Class dataClass();

  Object get();

  int size();

  void release();
}
