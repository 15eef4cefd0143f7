package com.renlenex.effects.cache;

import bolts.CancellationToken;
import bolts.Task;

/**
 * Work done with the object of one node (CacheNode.useNodeInBlock).
 */
public interface NodeUseBlock<T, TResult> {
    Task<TResult> useBlock(T object, CancellationToken token);
}
