// Stand-in for the support library's ArraySet (not served in a version that has it): a Set
// handing on to the platform's android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
