/*
 * Holds typed references to the views of the chat layout so ChatActivity can reach the WebView and
 * back label without repeated lookups. inflate builds the layout and passes the root to bind. bind
 * casts the root to LinearLayout, finds each required child by id and throws IllegalStateException
 * if any is missing, so a binding never holds a null view.
 */
package id.velvira.evoucher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ChatBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout linear3;

  @NonNull
  public final TextView txtBack;

  @NonNull
  public final TextView textview4;

  @NonNull
  public final LinearLayout linear4;

  @NonNull
  public final TextView textview5;

  @NonNull
  public final TextView textview6;

  @NonNull
  public final WebView webview1;

  private ChatBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout linear3,
      @NonNull TextView txtBack, @NonNull TextView textview4, @NonNull LinearLayout linear4,
      @NonNull TextView textview5, @NonNull TextView textview6, @NonNull WebView webview1) {
    this.rootView = rootView;
    this.linear3 = linear3;
    this.txtBack = txtBack;
    this.textview4 = textview4;
    this.linear4 = linear4;
    this.textview5 = textview5;
    this.textview6 = textview6;
    this.webview1 = webview1;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from XML are not applied at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false and adding by hand means bind always gets the layout
    // root, not the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the layout root is not a LinearLayout.
    LinearLayout rootView_ = (LinearLayout) rootView;
    LinearLayout linear3 = findChildViewById(rootView, R.id.linear3);
    TextView txtBack = findChildViewById(rootView, R.id.txtBack);
    TextView textview4 = findChildViewById(rootView, R.id.textview4);
    LinearLayout linear4 = findChildViewById(rootView, R.id.linear4);
    TextView textview5 = findChildViewById(rootView, R.id.textview5);
    TextView textview6 = findChildViewById(rootView, R.id.textview6);
    WebView webview1 = findChildViewById(rootView, R.id.webview1);
    if (linear3 == null || txtBack == null || textview4 == null || linear4 == null
        || textview5 == null || textview6 == null || webview1 == null) {
      throw new IllegalStateException("Required views are missing");
    }

    return new ChatBinding(rootView_, linear3, txtBack, textview4, linear4, textview5,
        textview6, webview1);
  }

  /**
   * Searches each direct child's subtree in index order and returns the first match, never the
   * root itself; a root that is not a ViewGroup yields null. The unchecked generic lets callers
   * assign the result to the type they expect, and a wrong type fails with ClassCastException at
   * that assignment.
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
