/*
 * Stand-in for red5's ISharedObjectListener (old Android port of the red5 RTMP client, which no
 * Maven registry serves). The app implements it anonymously without @Override, so it declares
 * exactly these eight methods.
 */
package org.red5.server.so;

import java.util.List;
import java.util.Map;

import org.red5.server.IAttributeStore;

public interface ISharedObjectListener {

	void onSharedObjectClear(ISharedObjectBase so);

	void onSharedObjectConnect(ISharedObjectBase so);

	void onSharedObjectDelete(ISharedObjectBase so, String key);

	void onSharedObjectDisconnect(ISharedObjectBase so);

	void onSharedObjectSend(ISharedObjectBase so, String method, List<?> params);

	void onSharedObjectUpdate(ISharedObjectBase so, IAttributeStore values);

	void onSharedObjectUpdate(ISharedObjectBase so, Map<String, Object> values);

	void onSharedObjectUpdate(ISharedObjectBase so, String key, Object value);
}
