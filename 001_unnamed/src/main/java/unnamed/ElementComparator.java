package unnamed;

/**
 * Orders two elements for BoxWidget.sortElements: negative when a comes first, positive when b
 * does, 0 when they are equal.
 */
public interface ElementComparator {

    int compare(Object a, Object b);
}
