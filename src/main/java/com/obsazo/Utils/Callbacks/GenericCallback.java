/*
 * Base callback with an empty overload for each result type, so subclasses override only the
 * overloads they actually use.
 */
package com.obsazo.Utils.Callbacks;

public class GenericCallback
{
    public void callBack() {}
    public void callBack(String result) {}
    public void callBack(Long result) {}
    public void callBack(Boolean result) {}
    public void callBack(Integer result) {}
    public void callBack(Float result) {}
    public void callBack(byte result) {}
    public void callBack(byte[] result) {}
    public void callBack(Object[] result) {}
}
