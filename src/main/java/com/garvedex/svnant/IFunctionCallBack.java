/*
 * Single-method callback turning a P into an R, used for walks and error handlers.
 */
package com.garvedex.svnant;

public interface IFunctionCallBack<R, P> {
    public R funCallBack(P param);
}
