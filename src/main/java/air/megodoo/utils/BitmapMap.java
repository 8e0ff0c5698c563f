/*
 * Caches bitmaps by string key in two parallel lists, where a key and its bitmap share an index
 * and entries stay in insertion order. Lookups scan the keys linearly with equals, so the first
 * matching entry wins. Both removal paths recycle the bitmap they drop.
 */
package air.megodoo.utils;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class BitmapMap {
    private static final String TAG = "BitmapMap";
    private LinkedList<String> cacheKeys = new LinkedList<String>();
    private LinkedList<Bitmap> cache = new LinkedList<Bitmap>();

    BitmapMap(){

    }

    public void put(String key,Bitmap bm){
        // An existing key is not replaced. A duplicate is appended, and get keeps returning the
        // earlier bitmap.
        cacheKeys.add(key);
        cache.add(bm);
    }

    public int indexOf(String key){
        int i;
        for(i=0;i<cacheKeys.size();i++){
            if(cacheKeys.get(i).equals(key)){
                return i;
            }
        }
        return -1;
    }

    public Bitmap get(String key){
        int index = indexOf(key);
        if(index >= 0){
            return cache.get(index);
        }else{
            return null;
        }
    }

    public void remove(String key){
        int index = indexOf(key);
        if(index >= 0){
            cache.get(index).recycle();
            cache.remove(index);
            cacheKeys.remove(index);
        }
    }

    /**
     * Evicts one bitmap, which is not necessarily the given key. If the key sits at index 0 to 9,
     * the middle entry at size/2 goes. Otherwise the oldest entry goes. For example, with 8
     * entries and the key at index 3, index 4 is evicted, while an absent key evicts index 0.
     */
    public void removeElement(String key){
        int num = 0;
        if(cache.size() > 0){
           int r = indexOf(key);
           if(r >= 0 && r < 10){
               num = cache.size()/2;
           }
            cache.get(num).recycle();
           cache.remove(num);
           cacheKeys.remove(num);
        } 
    }
    
    public int size(){
    	return cache.size();
    }
}
