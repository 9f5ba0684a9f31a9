/*
 * Keeps a static publish-subscribe registry that maps an event class to an ordered list of
 * callbacks. subscribe appends a callback, post delivers an event to a copy of that class's list,
 * and unsubscribe removes callbacks again. All of these share one static map: deInit sets it to
 * null, and then subscribe, post and unsubscribe(callBack) return without doing anything until
 * initCenter creates a new map.
 */
package cn.galvilio.icdevicemanager.notify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICNotificationCenter {

    public interface ICNotificationCallBack {
        void onNotificationCallBack(ICBaseEvent event);
    }

    /**
     * Keyed by the exact event class; each list keeps subscription order.
     */
    private static HashMap<Class, List<ICNotificationCallBack>> ____notifyCenterMap = new HashMap<>();

    /**
     * 初始化，在使用前必须初始化
     */
    public static void initCenter(){
        // A map that already exists is kept, so calling this again does not drop subscriptions.
        if(____notifyCenterMap == null){
            ____notifyCenterMap = new HashMap<>();
        }
    }
    /**
     * 生命周期结束时候，要 deinit 一下
     */
    public static void deInit(){
        if(____notifyCenterMap == null){
            return;
        }
        ____notifyCenterMap.clear();
        // Later subscribe and post calls are ignored until initCenter runs again, and the old
        // subscriptions are gone.
        ____notifyCenterMap = null;
    }

    /**
     * 订阅关注的事件通知
     *
     * @param event    事件实体，可以是 class
     * @param callBack 事件回调
     */
    public static void subscribe(Class event, ICNotificationCallBack callBack) {
        if(____notifyCenterMap == null){
            return;
        }
        List<ICNotificationCallBack> list = null;
        if (____notifyCenterMap.containsKey(event)) {
            list = ____notifyCenterMap.get(event);
        } else {
            list = new ArrayList<>();
            ____notifyCenterMap.put(event, list);
        }

        // There is no duplicate check, so a callback subscribed twice is called twice on each
        // post.
        list.add(callBack);
    }

    /**
     * 发布事件
     *
     * @param event  事件实体能，可以是 class
     * @param object 通知的对象
     */
    public static void post(Class event, ICBaseEvent object) {
        if(____notifyCenterMap == null){
            return;
        }
        if (____notifyCenterMap.containsKey(event)) {
            // Iterating a copy lets a callback subscribe or unsubscribe during delivery; such
            // changes take effect from the next post.
            List<ICNotificationCallBack> list = new ArrayList<>(____notifyCenterMap.get(event));
            for (ICNotificationCallBack cb:list) {
                cb.onNotificationCallBack(object);
            }
        }
    }

    /**
     * 发布事件, 事件为 object.getClass()
     *
     * @param object 通知的对象
     */
    public static void post(ICBaseEvent object) {
        if(____notifyCenterMap == null){
            return;
        }
        try {
            // The lookup uses only the runtime class, so subscribers of a superclass are not
            // reached.
            Class event = object.getClass();
            if (____notifyCenterMap.containsKey(event)) {
                List<ICNotificationCallBack> list = new ArrayList<>(____notifyCenterMap.get(event));
                for (int i = 0 ; i < list.size(); i++) {
                    ICNotificationCallBack cb = list.get(i);
                    cb.onNotificationCallBack(object);
                }
            }
        }catch (Exception e){
            // A callback that throws stops delivery to the rest of the list for this post.
            e.printStackTrace();
        }
    }

    /**
     * 取消订阅对象
     *
     * @param event    事件实体，可以是 class
     * @param callBack 事件回调
     */
    public static void unsubscribe(Class event, ICNotificationCallBack callBack) {
        try {
            if (____notifyCenterMap.containsKey(event)) {
                List<ICNotificationCallBack> list = ____notifyCenterMap.get(event);
                for (int i = 0 ; i < list.size(); i++) {
                    ICNotificationCallBack cb = list.get(i);
                    if(cb.equals(callBack)){
                        // Only the first equal entry is removed, so a callback added twice needs
                        // two calls.
                        list.remove(callBack);
                        break;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 取消订阅某个对象
     *
     * @param callBack 事件回调
     */
    public static void unsubscribe(ICNotificationCallBack callBack) {
        if(____notifyCenterMap == null){
            return;
        }
        if(____notifyCenterMap.size() > 0){
            // Each list loses at most one entry, and a list left empty stays in the map.
            for (List<ICNotificationCallBack>list :____notifyCenterMap.values()) {
                for (int i = 0 ; i < list.size(); i++) {
                    ICNotificationCallBack cb = list.get(i);
                    if(cb.equals(callBack)){
                        list.remove(callBack);
                        break;
                    }
                }
            }
        }
    }
}
