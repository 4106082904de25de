/*
 * Holds static references shared across the Android host: a surface holder, the bridge activity, a
 * mode value and a view. The holder and the mode are volatile and are set under the class lock, so
 * a holder set on one thread is visible to readers on others. The activity and the view are plain
 * statics that are set and read without locking. clear has an empty body.
 */
package unnamed;

import android.view.SurfaceHolder;
import android.view.View;

import com.javaground.android.AndroidBridgeActivity;

public class AppHost {
   private static volatile SurfaceHolder surfaceHolder;
   private static AndroidBridgeActivity activity;
   private static volatile int mode;
   private static View view;

   public static synchronized void setMode(int mode) {
      AppHost.mode = mode;
   }

   public static synchronized void setSurfaceHolder(SurfaceHolder surfaceHolder) {
      AppHost.surfaceHolder = surfaceHolder;
   }

   public static void setActivity(AndroidBridgeActivity activity) {
      AppHost.activity = activity;
   }

   public static AndroidBridgeActivity getActivity() {
      return activity;
   }

   public static synchronized SurfaceHolder getSurfaceHolder() {
      return surfaceHolder;
   }

   public static void clear() {
   }

   /**
    * Empty; Graphics, Image and other classes call it on construction and nothing more happens.
    */
   public static void attachTarget(Object target) {
   }

   public static View getView() {
      return view;
   }

   public static void setView(View view) {
      AppHost.view = view;
   }
}
