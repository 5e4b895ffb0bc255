/*
 * Gives typed access to the evoucher layout's WebView and chat button, using the same
 * inflate-then-bind path as ChatBinding. inflate builds the layout without attaching and adds it
 * to the parent only on request. bind looks up both views and throws IllegalStateException when
 * either is absent.
 */
package id.velvira.evoucher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class EvoucherBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final WebView webview1;

  @NonNull
  public final TextView btnChat;

  private EvoucherBinding(@NonNull FrameLayout rootView, @NonNull WebView webview1,
      @NonNull TextView btnChat) {
    this.rootView = rootView;
    this.webview1 = webview1;
    this.btnChat = btnChat;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvoucherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvoucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.evoucher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvoucherBinding bind(@NonNull View rootView) {
    // The layout root must be a FrameLayout, or this cast throws ClassCastException.
    FrameLayout rootView_ = (FrameLayout) rootView;
    WebView webview1 = findChildViewById(rootView, R.id.webview1);
    TextView btnChat = findChildViewById(rootView, R.id.btnChat);
    if (webview1 == null || btnChat == null) {
      throw new IllegalStateException("Required views are missing");
    }

    return new EvoucherBinding(rootView_, webview1, btnChat);
  }

  /**
   * Only descendants are searched, one child subtree at a time in index order, so when an id
   * repeats the first view found wins.
   */
  private static <T extends View> T findChildViewById(@NonNull View rootView, @IdRes int id) {
    if (rootView instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) rootView;
      for (int i = 0; i < group.getChildCount(); i++) {
        T child = group.getChildAt(i).findViewById(id);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }
}
