package com.renlenex.effects.cache;

import android.graphics.Point;

import bolts.CancellationToken;
import bolts.Task;

import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A value in a cache graph together with its key, the list of hashes that describes it. A plain
 * node just holds its object (a size, a class, a hash, an image, parameters) and hands it out as
 * it is; CacheNode builds its object on demand. Two nodes with equal hash lists stand for the
 * same value.
 */
public class Node<T> {

    /**
     * Shown by toString, for reading cache graphs in logs.
     */
    public String name;
    protected T object;
    protected List<Hash> hashes;

    public Node(T object, List<Hash> recipeIDs) {
        this.object = object;
        this.hashes = recipeIDs;
    }

    public List<Hash> getHashes() {
        return hashes;
    }

    /**
     * Returns a completed task with the held object; the token is not consulted.
     */
    public Task<T> getObject(CancellationToken token) {
        return Task.forResult(object);
    }

    private static <T> Node<T> nodeFor(T object, Hash hash) {
        List<Hash> hashes = new ArrayList<Hash>(1);
        hashes.add(hash);
        return new Node<T>(object, hashes);
    }

    public static Node<Hash> nodeFor(Hash hash) {
        return nodeFor(hash, hash);
    }

    public static Node<Point> nodeFor(Point size) {
        return nodeFor(size, Hash.with(size));
    }

    public static Node<Class<?>> nodeFor(Class<?> aClass) {
        return Node.<Class<?>>nodeFor(aClass, Hash.with(aClass));
    }

    /**
     * The key holds the image instance, its size and config (see Hash.with(ImageData)).
     */
    public static Node<ImageData> nodeFor(ImageData image) {
        return nodeFor(image, Hash.with(image));
    }

    /**
     * The key holds each parameter's current value, so a node made after a change has another key.
     */
    public static Node<Map<String, Parameter<?>>> nodeFor(Map<String, Parameter<?>> parameters) {
        return nodeFor(parameters, Hash.with(parameters));
    }

    /**
     * A node holding object under the given hashes; with no hashes it adds nothing to a key, as a
     * placeholder in a list of nodes.
     */
    @SuppressWarnings("unchecked")
    public static <T> Node<T> nodeFor(T object, List<?> hashes) {
        return new Node<T>(object, (List<Hash>) hashes);
    }

    @Override
    public String toString() {
        return "Node(" + name + "[" + object + "] " + hashes + ")";
    }

    /**
     * Makes a CacheNode's object from the objects of its base nodes and of its dependency nodes,
     * each list in the order of the nodes (null when the node has none).
     */
    public interface Creator<T> {
        Task<T> create(List<Object> baseObjects, List<Object> dependObjects, CancellationToken token);
    }
}
