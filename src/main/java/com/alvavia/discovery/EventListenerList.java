package com.alvavia.discovery;

import java.util.EventListener;

/**
 * Listeners kept as pairs of (listener class, listener) in one array, as javax.swing.event.EventListenerList does
 * (Swing is not on Android). The array is replaced on each change, so a caller may walk the array it got while
 * listeners are added or removed.
 */
public class EventListenerList {
  private static final Object[] NULL_ARRAY = new Object[0];

  private volatile Object[] listenerList = NULL_ARRAY;

  /**
   * @return the pairs: even indexes hold listener classes, odd indexes the listeners. Do not modify it.
   */
  public Object[] getListenerList() {
    return listenerList;
  }

  public synchronized <T extends EventListener> void add(Class<T> t, T l) {
    if (l == null) return;
    Object[] tmp = new Object[listenerList.length + 2];
    System.arraycopy(listenerList, 0, tmp, 0, listenerList.length);
    tmp[listenerList.length] = t;
    tmp[listenerList.length + 1] = l;
    listenerList = tmp;
  }

  public synchronized <T extends EventListener> void remove(Class<T> t, T l) {
    if (l == null) return;
    for (int i = listenerList.length - 2; i >= 0; i -= 2) {
      if (listenerList[i] == t && listenerList[i + 1].equals(l)) {
        Object[] tmp = new Object[listenerList.length - 2];
        System.arraycopy(listenerList, 0, tmp, 0, i);
        System.arraycopy(listenerList, i + 2, tmp, i, listenerList.length - i - 2);
        listenerList = tmp;
        return;
      }
    }
  }
}
