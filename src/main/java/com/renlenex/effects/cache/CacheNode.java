/*
 * Builds a lazily evaluated graph of nodes whose objects are created on demand, reused from an
 * ObjectCache keyed by a list of Hash values, and handed back to that cache when no longer held. A
 * node's key is its base nodes' hashes followed by one combined hash of its dependency nodes'
 * hashes. getObject tries the local object, then an in-flight task, then a cache match, and only
 * then calls createObject, which resolves every dependency and base node and passes their results
 * to the Creator. After creation, dependency nodes release their objects to the cache, while base
 * nodes give theirs up to this node, because a creator may return a base object as its result. The
 * static factories build common texture and image-buffer graphs, and useNodes runs a block over
 * resolved nodes.
 */
package com.renlenex.effects.cache;

import android.graphics.Point;
import android.opengl.GLES20;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.effects.EffectsContext;
import com.renlenex.effects.effect.Effect;
import com.renlenex.effects.image.GLTexture;
import com.renlenex.effects.image.Image;
import com.renlenex.effects.image.ImageData;
import com.renlenex.effects.memory.Disposable;
import com.renlenex.effects.renderer.GLView;

import java.util.ArrayList;
import java.util.List;

public class CacheNode<T> extends Node<T> {

    public static final String SOURCE_NODE = "Source";
    public static final String DESTINATION_NODE = "Destination";

    /**
     * The task still producing this node's object; it is shared by getObject callers that arrive
     * during creation so the creator runs once, and it is cleared when the continuation stores or
     * discards the result.
     */
    private Task<T> mActiveTask;
    private ObjectCache mObjectCache;
    /**
     * Nodes whose objects this node takes ownership of after a successful creation; their hashes
     * form the leading part of this node's key.
     */
    private List<Node<?>> mBaseNodes;
    /**
     * Nodes whose objects are only read during creation; they are released back to the cache when
     * creation finishes, whatever the outcome.
     */
    private List<Node<?>> mDependencyNodes;
    private Creator<T> mCreator;

    /**
     * Wraps an existing object under a given key, with no cache, creator or child nodes.
     */
    public CacheNode(T object, List<Hash> recipeIDs) {
        super(object, recipeIDs);
    }

    public CacheNode(ObjectCache objectCache, List<Node<?>> baseNodes, List<Node<?>> dependNodes, Creator<T> creator) {
        // Key example: base nodes with hashes [A] and [B, C] and dependency nodes with [D] and [E]
        // give [A, B, C, H], where H is Hash.with([D, E]) with description "[D|E]"; with no
        // dependency hashes nothing is appended, so the key is just the base hashes.
        this(null, new ArrayList<Hash>() {
            {
                if (baseNodes != null)
                    for (Node baseNode : baseNodes)
                        addAll(baseNode.getHashes());
                List<Hash> dependencyHashes = new ArrayList<Hash>();
                if (dependNodes != null)
                    for (Node dependNode : dependNodes)
                        dependencyHashes.addAll(dependNode.getHashes());
                if (dependencyHashes.size() > 0)
                    add(Hash.with(dependencyHashes));
            }
        });
        mBaseNodes = baseNodes;
        mDependencyNodes = dependNodes;
        mCreator = creator;
        mObjectCache = objectCache;
    }

    /**
     * We have following checks:
     * 1. if token is cancelled return cancelled task
     * 2. if local object exists return object task
     * 3. if there is an active task then return that
     * 4. if object exists in cache then return object task
     * 5. return task based on dependency task
     */
    @Override
    public Task<T> getObject(final CancellationToken token) {
        //if token is cancelled, return cancelled task
        if (token != null && token.isCancellationRequested())
            return Task.cancelled();

        //if object is held locally, just return object
        if (object != null)
            return Task.forResult(object);

        //if there is an unfinished active task, just return that; a finished one left by a
        //synchronous failure is not reused
        if (mActiveTask != null && !mActiveTask.isCompleted())
            return mActiveTask;

        ObjectCache.ObjectMatch match = null;
        //if it is in cache, remove from cache and return
        if (mObjectCache != null && (match = mObjectCache.getMatch(getHashes())) != null) {
            object = match.getObject();
            match.remove();
            return Task.forResult(object);
        }

        //otherwise return active task
        mActiveTask = createObject(token).continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) {

                //release all dependencies
                if (mDependencyNodes != null)
                    //retain base nodes, not setting those nodes local object to null
                    for (Node dependencyNode : mDependencyNodes)
                        if (dependencyNode instanceof CacheNode)
                            ((CacheNode) dependencyNode).release();

                //if token was cancelled, returned cancelled task, or object task was cancelled, free active task.
                if ((token != null && token.isCancellationRequested()) || task.isFaulted() || task.isCancelled()) {
                    T object = task.getResult();
                    // shared marks that the result is the same instance a base node holds, as
                    // happens when a creator returns bObjects.get(0); that instance goes back to
                    // the cache with the base node and must not be disposed.
                    boolean shared = false;
                    //release objects of base nodes
                    if (mBaseNodes != null) {
                        for (Node baseNode : mBaseNodes) {
                            if (baseNode instanceof CacheNode) {
                                //if base node holds the same object
                                if (object != null && baseNode.object == object)
                                    shared = true;

                                ((CacheNode) baseNode).release();
                            }
                        }
                    }

                    // Disposal needs a cache, a set and cancelled token, a non-null result,
                    // a task neither faulted nor cancelled, no sharing with a base node, and a
                    // Disposable result, meaning a finished object that nothing else will collect.
                    if (task.getResult() != null && mObjectCache != null && token != null && token.isCancellationRequested() && !(task.isCancelled()) && !(task.isFaulted()) && !shared && object instanceof Disposable) {
                        //no user of object
                        ((Disposable) object).dispose();
                    }

                    //we should clean up; otherwise created object will not be destroyed
                    //if task is cancelled, return cancellation
                    mActiveTask = null;

                    // With a cancelled token the caller gets Task.cancelled(), the same value getObject
                    // returns up front for a cancelled token, instead of the finished task.
                    if (token != null && token.isCancellationRequested())
                        task = Task.cancelled();
                } else {
                    //otherwise store object locally
                    CacheNode.this.object = task.getResult();

                    mActiveTask = null;

                    //take ownership of local objects in base nodes
                    if (mBaseNodes != null) {
                        // Base nodes drop their references without caching them, because the
                        // result may be one of their objects and this node now owns it; releasing
                        // them into the cache instead would let another node receive an instance
                        // this node still holds.
                        for (Node node : mBaseNodes) {
                            if (node instanceof CacheNode) {
                                ((CacheNode) node).getObjectOwnership();
                            }
                        }
                    }
                }
                return task;
            }
        }).continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) {
                return task;
            }
        }, Task.BACKGROUND_EXECUTOR, token);

        return mActiveTask;
    }

    /**
     * Asks every dependency node, then every base node, for its object task using the same token,
     * then calls the creator from a continuation on the collected tasks; a group with
     * no nodes reaches the creator as null.
     */
    private Task<T> createObject(final CancellationToken token) {
        final List<Object> baseObjects = new ArrayList<Object>((mBaseNodes != null) ? mBaseNodes.size() : 0);
        final List<Object> depndObjects = new ArrayList<Object>((mDependencyNodes != null) ? mDependencyNodes.size() : 0);

        // A node that throws while starting its task becomes a task from Task.forError(e) rather than an
        // exception thrown out of getObject.
        try {
            if (mDependencyNodes != null)
                for (Node<?> dependencyNode : mDependencyNodes)
                    depndObjects.add(dependencyNode.getObject(token));

            if (mBaseNodes != null)
                for (Node<?> baseNode : mBaseNodes)
                    baseObjects.add(baseNode.getObject(token));

        } catch (Exception e) {
            return Task.forError(e);
        }

        // With no nodes at all the creator is called directly with two nulls and no continuation,
        // which is the path taken by every factory that builds a fresh texture or buffer.
        if (baseObjects.isEmpty() && depndObjects.isEmpty()) {
            return mCreator.create(null, null, token);
        } else if (baseObjects.isEmpty()) {
            return Task.whenAllResult((List<Task<Object>>) (List<?>) depndObjects).continueWithTask(new Continuation<List<Object>, Task<T>>() {
                @Override
                public Task<T> then(Task<List<Object>> task) throws Exception {
                    // A faulted group rethrows its error so it reaches getObject's
                    // continuation; otherwise the creator runs only while the group is not
                    // cancelled and the token is not, and Task.cancelled() is returned otherwise.
                    if (task.isFaulted())
                        throw task.getError();
                    else return (!task.isCancelled() && (token == null || !token.isCancellationRequested())) ? mCreator.create(null, task.getResult(), token) : Task.<T>cancelled();
                }
            });

        } else if (depndObjects.isEmpty()) {
            return Task.whenAllResult((List<Task<Object>>) (List<?>) baseObjects).continueWithTask(new Continuation<List<Object>, Task<T>>() {
                @Override
                public Task<T> then(Task<List<Object>> task) throws Exception {
                    if (task.isFaulted())
                        throw task.getError();
                    else return (!task.isCancelled() && (token == null || !token.isCancellationRequested())) ? mCreator.create(task.getResult(), null, token) : Task.<T>cancelled();
                }
            });
        } else {
            // Both groups are combined so the creator takes the base results from index 0 and the
            // dependency results from index 1 of the combined value.
            return Task.whenAllResult(new ArrayList<Task<List<Object>>>() {
                {
                    add(Task.whenAllResult((List<Task<Object>>) (List<?>) baseObjects));
                    add(Task.whenAllResult((List<Task<Object>>) (List<?>) depndObjects));
                }
            }).continueWithTask(new Continuation<List<List<Object>>, Task<T>>() {
                @Override
                public Task<T> then(Task<List<List<Object>>> task) throws Exception {
                    if (task.isFaulted())
                        throw task.getError();
                    else return (!task.isCancelled() && (token == null || !token.isCancellationRequested())) ?
                            mCreator.create(task.getResult().get(0), task.getResult().get(1), token) : Task.<T>cancelled();
                }
            });
        }
    }

    /**
     * release local object and add it to the object cache
     */
    public void release() {
        // Only a node that holds an object gives it to the cache under this node's key; an empty
        // node is left as it is, so a second release adds nothing.
        if (object != null) {
            mActiveTask = null;
            mObjectCache.add(object, hashes);
            object = null;
        }
    }

    /**
     * Drops the local reference and any active task without caching the object, because another
     * node has taken it over; getObject calls this on base nodes after a successful creation.
     */
    public void getObjectOwnership() {
        mActiveTask = null;
        object = null;
    }

    public static <T> CacheNode<T> from(ObjectCache objectCache,
                                        List<Node<?>> baseNodes,
                                        List<Node<?>> dependNodes,
                                        Creator<T> creator) {
        return new CacheNode<>(objectCache, baseNodes, dependNodes, creator);
    }

    /**
     * The key is the size, the GLTexture class and the purpose, so a cached texture with the same
     * three values is reused instead of allocated; the creator ignores its inputs and builds a new
     * texture with the given executor.
     */
    public static CacheNode<GLTexture> nodeForGLTexture(final Point size, final ObjectCache objectCache,
                                                        final String purpose,
                                                        final GLView.GLExecutor executor) {
        return CacheNode.from(objectCache, new ArrayList<Node<?>>() {
            {
                add(nodeFor(size));
                add(nodeFor(GLTexture.class));
                add(nodeFor(Hash.with(purpose)));
            }
        }, null, new Creator<GLTexture>() {
            @Override
            public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObject, CancellationToken token) {
                return Task.forResult(new GLTexture(executor, size.x, size.y));
            }
        });
    }

    /**
     * Uses an empty texture of the bitmap's size as the base and the bitmap as the dependency,
     * uploads the bitmap into that texture and returns the same instance, so getObject treats it
     * as shared and the base node hands it over instead of caching it.
     */
    public static CacheNode<GLTexture> nodeForGLTexture(final ImageData bitmap, final ObjectCache objectCache,
                                                        final String purpose,
                                                        final GLView.GLExecutor executor) {
        return CacheNode.from(objectCache, new ArrayList<Node<?>>() {
            {
                add(nodeForGLTexture(new Point(bitmap.getWidth(), bitmap.getHeight()),
                        objectCache,
                        purpose,
                        executor));
            }
        }, new ArrayList<Node<?>>() {
            {
                add(nodeFor(bitmap));
            }
        }, new Creator<GLTexture>() {

            @Override
            public Task<GLTexture> create(List<Object> bObjects, List<Object> dObjects, CancellationToken token) {
                GLTexture glTexture = (GLTexture) bObjects.get(0);
                // The whole bitmap is written from offset (0, 0); it fits because the base texture
                // was sized from the same width and height.
                glTexture.updateSubRegion(0, 0, (ImageData) dObjects.get(0), GLES20.GL_LINEAR);
                return Task.forResult(glTexture);
            }
        });
    }

    public static CacheNode<GLTexture> nodeForGLTexture(final GLView.GLExecutor executor, final Point size, final ObjectCache objectCache,
                                                        final String purpose,
                                                        final int internalFormat, final int format, final int type,
                                                        final int minFilter, final int magnFilter,
                                                        final int wrapS, final int wrapT) {

        // Every texture parameter is folded into one hash, so textures differing in any format,
        // filter or wrap mode get distinct keys; purpose is passed to the texture but, unlike the
        // other overloads, is not part of the key.
        final Hash texMeta = Hash.with(new ArrayList<Hash>() {
            {
                add(Hash.with(size));
                add(Hash.with(internalFormat));
                add(Hash.with(format));
                add(Hash.with(type));
                add(Hash.with(minFilter));
                add(Hash.with(magnFilter));
                add(Hash.with(wrapS));
                add(Hash.with(wrapT));
            }
        });
        return CacheNode.from(objectCache, new ArrayList<Node<?>>() {
            {
                add(nodeFor(texMeta));
                add(nodeFor(GLTexture.class));
            }
        }, null, new Creator<GLTexture>() {

            @Override
            public Task<GLTexture> create(List<Object> baseObjects, List<Object> dependObject, CancellationToken token) {
                return Task.forResult(new GLTexture(executor, size.x, size.y, purpose, internalFormat, format, type, minFilter, magnFilter, wrapS, wrapT));
            }
        });
    }

    public static CacheNode<ImageData> nodeForImageData(final EffectsContext effectsContext, final Effect effect,
                                                        final Point size, String purpose,
                                                        final ObjectCache objectCache) {
        return CacheNode.from(objectCache, new ArrayList<Node<?>>() {
            {
                add(nodeFor(size));
                add(nodeFor(ImageData.class));
                add(nodeFor(Hash.with(purpose)));
            }
        }, null, new Creator<ImageData>() {

            @Override
            public Task<ImageData> create(List<Object> baseObjects, List<Object> dependObject, CancellationToken token) {
                // The storage type, Image.DataType.RS or BUF, is chosen at each creation by
                // effect.isRenderScriptEnabled for this width and height.
                if (effect.isRenderScriptEnabled(size.x, size.y)) {
                    return Task.forResult(new ImageData(size.x, size.y, 4, Image.DataType.RS));
                } else
                    return Task.forResult(new ImageData(size.x, size.y, 4, Image.DataType.BUF));
            }
        });
    }

    public static CacheNode<ImageData> nodeForImageData(final EffectsContext effectsContext, final Effect effect,
                                                        final ImageData bitmap, String purpose,
                                                        final ObjectCache objectCache) {
        return CacheNode.from(objectCache, new ArrayList<Node<?>>() {
            {
                add(nodeForImageData(effectsContext,
                        effect,
                        new Point(bitmap.getWidth(), bitmap.getHeight()),
                        purpose,
                        objectCache));
            }
        }, new ArrayList<Node<?>>() {
            {
                // Hash.with(ImageData) names the instance, so another bitmap of the same size and
                // config gets another key and is copied anew.
                add(nodeFor(Hash.with(bitmap)));
            }
        }, new Creator<ImageData>() {

            @Override
            public Task<ImageData> create(List<Object> bObjects, List<Object> dObjects, CancellationToken token) {
                // Copies the bitmap into the buffer from the base node and returns that same
                // buffer, so ownership passes to this node as in the texture overload.
                ImageData result = (ImageData) bObjects.get(0);
                result.copyFrom(bitmap);
                return Task.forResult(result);
            }
        });
    }

    /**
     * Runs the block on this node's object by passing this node as the only entry to useNodes and
     * handing index 0 of the resolved list to the block.
     */
    public <TResult> Task<TResult> useNodeInBlock(final NodeUseBlock<T, TResult> objectNodeUseBlock,
                                                  final CancellationToken token) {

        return CacheNode.<T, TResult>useNodes(new ArrayList<Node<?>>() {
            {
                add(CacheNode.this);
            }
        }, new NodesUseBlock<T, TResult>() {
            @Override
            public Task<TResult> useBlock(List<T> objects, CancellationToken token) {
                return objectNodeUseBlock.useBlock(objects.get(0), token);
            }
        }, token);
    }

    /**
     * Creates a temporary node with no cache and the given nodes as dependencies, so once the
     * block's task completes every CacheNode among them releases its object back to its cache; the
     * block's result is kept only as that temporary node's local object.
     */
    public static <T, TResult> Task<TResult> useNodes(List<Node<?>> nodes, final NodesUseBlock<T, TResult> objectUseBlock, final CancellationToken token) {
        return CacheNode.from(null, null, nodes, new Creator<TResult>() {
            @Override
            public Task<TResult> create(List<Object> bObjects, List<Object> dObjects, CancellationToken token) {
                return objectUseBlock.useBlock((List<T>) (List<?>) dObjects, token);
            }
        }).getObject(token);
    }

    @Override
    public String toString() {
        StringBuilder hashesString = new StringBuilder();
        for (Hash hash : hashes)
            hashesString.append(hash.toString()).append(" ");

        // The location reads Local when an object is held, Cache when the cache has any object for
        // this key, None when a cache exists but has nothing, and Object(Null) when there is
        // neither an object nor a cache.
        String cacheString = "None";
        if (object == null && mObjectCache != null) {
            Object cObject = mObjectCache.getAnyObject(this.hashes);
            if (cObject != null)
                cacheString = "Cache(" + cObject.toString() + ")";
        } else if (object != null) {
            cacheString = "Local(" + object.toString() + ")";
        } else cacheString = "Object(Null)";

        StringBuilder builder = new StringBuilder();

        builder.append("\n");
        if (mBaseNodes != null)
            for (Node baseNode : mBaseNodes) {
                builder.append(baseNode.toString()).append("\n");
            }

        StringBuilder builder2 = new StringBuilder();
        builder2.append("\n");
        if (mDependencyNodes != null)
            for (Node dependNode : mDependencyNodes) {
                builder2.append(dependNode.toString()).append("\n");
            }
        String base = builder.toString();
        // Replacing each newline with a newline and a tab indents every line of nested output, so
        // each deeper level of nodes gains one more tab.
        base = base.replace("\n", "\n\t");
        String dependency = builder2.toString();
        dependency = dependency.replace("\n", "\n\t");

        String joined = "\n\tbaseNodes: " + base + "\n\tdependencyNodes: " + dependency;

        return "CacheNode(" + name + "[" + cacheString + "] object: " + hashesString.toString() + ") {" + joined + "\n}";
    }

}
