/*
 * Wraps a client-side shared object taken from an RTMP client and passes its connect and
 * single-key update events to two abstract hooks that subclasses implement. The constructor looks
 * the object up by name, registers a listener, and then connects it over the client's current
 * connection, so the client must already hold a connection when this is built. All other listener
 * events are ignored.
 */
package air.megodoo.utils.rtmp;

import java.util.List;
import java.util.Map;

import org.red5.server.IAttributeStore;
import org.red5.server.net.rtmp.RTMPClient;
import org.red5.server.so.IClientSharedObject;
import org.red5.server.so.ISharedObjectBase;
import org.red5.server.so.ISharedObjectListener;

public abstract class RtmpSharedObject {

	private IClientSharedObject so;

	/**
	 * The listener is registered before the connect call, so the connect notification and any
	 * later updates reach the hooks.
	 */
	public RtmpSharedObject(RTMPClient rtmpConnection, String code) {

		// Create a new SharedObject on the client
		so = rtmpConnection.getSharedObject(code, false);

		// Add a listener to the SharedObject to listen for changes to the SO
		so.addSharedObjectListener(new ISharedObjectListener() {

			public void onSharedObjectClear(ISharedObjectBase arg0) {
			}

			public void onSharedObjectConnect(ISharedObjectBase so) {
				onConnect(so);
			}

			public void onSharedObjectDelete(ISharedObjectBase arg0, String arg1) {
			}

			public void onSharedObjectDisconnect(ISharedObjectBase arg0) {
			}

			public void onSharedObjectSend(ISharedObjectBase arg0, String arg1,
					List<?> arg2) {
			}

			public void onSharedObjectUpdate(ISharedObjectBase arg0,
					IAttributeStore arg1) {
			}

			public void onSharedObjectUpdate(ISharedObjectBase arg0,
					Map<String, Object> arg1) {
			}

			// Only this per-key update variant is forwarded; bulk updates delivered as a map or an
			// attribute store reach neither hook.
			public void onSharedObjectUpdate(ISharedObjectBase so,
					String key, Object value) {
				onUpdate(so, key, value);
			}

		});

		// Connect to the client's current connection
		so.connect(rtmpConnection.getConnManager().getConnection());
	}
	
	/**
	 * Delegates to the shared object; this class does not check whether it has connected first.
	 */
	public void setAttribute(String key, Object status){
		so.setAttribute(key, status);
	}
	
	public abstract void onConnect(ISharedObjectBase so);

	public abstract void onUpdate(ISharedObjectBase so, String key, Object data);

}
