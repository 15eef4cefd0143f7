/*
 * Wraps an ArrayList as a parameter value that is also usable as a List, calling setChanged and
 * notifyObservers after modifying calls. Values given at construction or through setValue are
 * copied into the internal list, and getValue hands back a copy, while reads and iterators go
 * straight to the internal list. The optional json map supplies item bounds and a default item,
 * and json output stores the list under "values".
 */
package com.renlenex.effects.parameter;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Parameter holding a list of values. Observers get notified when the list is modified.
 * In json the list is stored under the "values" key.
 */
public class ArrayParameter<T> extends Parameter<List<T>> implements List<T> {
    /**
     * The only store of the items; it is final, so setValue refills it instead of replacing it.
     */
    private final List<T> mList;

    public ArrayParameter(final List<T> values) {
        this(values, null);
    }

    public ArrayParameter(final int capacity) {
        this(capacity, null);
    }

    public ArrayParameter(final Map<String, Object> jsonObject) {
        // Needs a "values" entry holding a List; a missing one reaches the null check and throws.
        // The whole map is kept as the default json object.
        this((List<T>)jsonObject.get("values"), jsonObject);
    }

    private ArrayParameter(final List<T> values, final Map<String, Object> jsonObject) {
        if (values != null) {
            // Copying means later changes to the caller's list do not affect this parameter.
            mList = new ArrayList<T>(values);
        } else {
            throw new RuntimeException("no values specified");
        }
        mDefaultJsonObject = jsonObject;
    }

    private ArrayParameter(final int capacity, final Map<String, Object> jsonObject) {
        // capacity only sizes the backing array; the list starts empty.
        mList = new ArrayList<T>(capacity);
        mDefaultJsonObject = jsonObject;
    }

    public T getMaxItemValue() {
        // These three lookups read mDefaultJsonObject, so they need a parameter created with a
        // json map; without one they throw NullPointerException. Missing keys return null.
        return (T)mDefaultJsonObject.get("maxItemValue");
    }

    public T getMinItemValue() {
        return (T)mDefaultJsonObject.get("minItemValue");
    }

    public T getDefaultItemValue() {
        return (T)mDefaultJsonObject.get("defaultItemValue");
    }

    public static <T> ArrayParameter<T> parameter(final List<T> values) {
        return parameter(values, null);
    }

    public static <T> ArrayParameter<T> parameter(final int capacity) {
        return parameter(capacity, null);
    }

    public static <T> ArrayParameter<T> parameter(final List<T> values, final Map<String, Object> jsonObject) {
        return new ArrayParameter<T>(values, jsonObject);
    }

    public static <T> ArrayParameter<T> parameter(final int capacity, final Map<String, Object> jsonObject) {
        return new ArrayParameter<T>(capacity, jsonObject);
    }

    @Override
    public boolean setValue(final Object value) {
        boolean result = false;
        // Anything that is not a Collection, including null, is ignored and returns false.
        if (value instanceof Collection<?>) {
            // The snapshot lets the catch block put the old items back if addAll throws after the
            // list was already cleared.
            List<T> clonedList = new ArrayList<T>(mList);
            try {
                mList.clear();
                boolean added = mList.addAll((Collection<T>)value);
                // Observers are notified only when addAll added at least one item, and the result
                // reports the same.
                if (added) {
                    setChanged();
                    notifyObservers();
                }
                result = added;
            } catch (final Exception e) {
                // Restores the previous items; the method then returns false and observers are not
                // notified.
                mList.addAll(clonedList);
            }
        }
        return result;
    }

    @Override
    public List<T> getValue() {
        // Returns a copy, so callers editing the result neither change the parameter nor trigger
        // notifications.
        return new ArrayList<T>(mList);
    }

    @Override
    public ParameterType getValueType() {
        return ParameterType.ARRAY;
    }

    @Override
    protected Map<String, Object> dictionaryValue() {
        Map<String, Object> dict = super.dictionaryValue();
        // The map gets the internal list itself, not a copy, so later edits to the parameter show
        // through it.
        dict.put("values", mList);
        return dict;
    }

    @Override
    public Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("values", mList);
        return json;
    }

    public T removeLastObject() {
        // Takes the item at size - 1; on an empty list the index is -1 and the call throws
        // IndexOutOfBoundsException.
        final T object = mList.remove(mList.size() - 1);
        setChanged();
        notifyObservers();
        return object;
    }

    @Override
    public void add(final int location, final T object) {
        // Unlike the boolean add methods, this method and the item-returning changes below notify
        // every time, with no result to check.
        mList.add(location, object);
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean add(final T object) {
        boolean result = mList.add(object);
        if (result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean addAll(final int location, final Collection<? extends T> collection) {
        boolean result = mList.addAll(location, collection);
        if (result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean addAll(final Collection<? extends T> collection) {
        boolean result = mList.addAll(collection);
        if (result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public void clear() {
        mList.clear();
        // Notifies even when the list was already empty.
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean contains(final Object object) {
        return mList.contains(object);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @Override
    public T get(final int location) {
        return mList.get(location);
    }

    @Override
    public int indexOf(final Object object) {
        return mList.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // The iterators and subList are views of the internal list, so edits made through them
        // change the parameter without notifying observers.
        return mList.iterator();
    }

    @Override
    public int lastIndexOf(final Object object) {
        return mList.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return mList.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator(final int location) {
        return mList.listIterator(location);
    }

    @Override
    public T remove(final int location) {
        T object = mList.remove(location);
        setChanged();
        notifyObservers();
        return object;
    }

    @Override
    public boolean remove(final Object object) {
        boolean result = mList.remove(object);
        if (result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        // removeAll and retainAll notify only when they actually removed something.
        boolean result = mList.removeAll(collection);
        if (result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        boolean result = mList.retainAll(collection);
        if (result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public T set(final int location, final T object) {
        // Notifies even when the new item equals the replaced one.
        T replaced = mList.set(location, object);
        setChanged();
        notifyObservers();
        return replaced;
    }

    @Override
    public int size() {
        return mList.size();
    }

    @NonNull
    @Override
    public List<T> subList(final int start, final int end) {
        return mList.subList(start, end);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return mList.toArray();
    }

    @NonNull
    @Override public <T1> T1[] toArray(final T1[] array) {
        return mList.toArray(array);
    }
}
