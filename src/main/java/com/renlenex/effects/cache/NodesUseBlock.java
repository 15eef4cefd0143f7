package com.renlenex.effects.cache;

import bolts.CancellationToken;
import bolts.Task;

import java.util.List;

/**
 * Work done with the objects of several nodes (CacheNode.useNodes): the objects come in the order
 * of the nodes, and the nodes hand them back to their caches once the returned task completes.
 */
public interface NodesUseBlock<T, TResult> {
    Task<TResult> useBlock(List<T> objects, CancellationToken token);
}
