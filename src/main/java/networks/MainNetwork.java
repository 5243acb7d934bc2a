/*
 * Lazily creates one Volley request queue for the process and returns that same queue to every
 * caller.
 */
package networks;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MainNetwork {
    private static RequestQueue requestQueue;

    /**
     * The method is synchronized so that concurrent first calls cannot create two queues. The
     * context is used only on the call that creates the queue, and later calls ignore it.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }
}
