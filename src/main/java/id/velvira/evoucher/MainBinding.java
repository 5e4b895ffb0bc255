/*
 * Wraps the inflated main layout, exposing its FrameLayout root and seven required child views as
 * final fields. inflate builds the view tree and passes it to bind, which looks up each view by
 * id. bind throws IllegalStateException if any view is absent, so a built binding never holds a
 * null view.
 */
package id.velvira.evoucher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

public final class MainBinding {
	
	public final FrameLayout rootView;
	
	public final LinearLayout splashContainer;
	public final LinearLayout splashInfoCard;
	
	public final ImageView splashLogo;
	public final TextView splashSubtitle;
	
	public final LottieAnimationView splashLoading;
	public final TextView splashStatus;
	public final TextView splashFooter;
	
	private MainBinding(
	FrameLayout rootView,
	LinearLayout splashContainer,
	LinearLayout splashInfoCard,
	ImageView splashLogo,
	TextView splashSubtitle,
	LottieAnimationView splashLoading,
	TextView splashStatus,
	TextView splashFooter
	) {
		this.rootView = rootView;
		this.splashContainer = splashContainer;
		this.splashInfoCard = splashInfoCard;
		this.splashLogo = splashLogo;
		this.splashSubtitle = splashSubtitle;
		this.splashLoading = splashLoading;
		this.splashStatus = splashStatus;
		this.splashFooter = splashFooter;
	}
	
	public FrameLayout getRoot() {
		return rootView;
	}
	
	public static MainBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}
	
	public static MainBinding inflate(
	LayoutInflater inflater,
	ViewGroup parent,
	boolean attachToParent
	) {
		// The layout always inflates with attachToRoot false, and the view is added to the parent
		// only when asked. The returned root is therefore the layout's own view, not the parent.
		View root = inflater.inflate(R.layout.main, parent, false);
		
		if (attachToParent) {
			parent.addView(root);
		}
		
		return bind(root);
	}
	
	public static MainBinding bind(View rootView) {
		// This cast throws ClassCastException if the layout's root is not a FrameLayout.
		FrameLayout root = (FrameLayout) rootView;
		
		LinearLayout splashContainer = findChildViewById(rootView, R.id.splashContainer);
		LinearLayout splashInfoCard = findChildViewById(rootView, R.id.splashInfoCard);
		ImageView splashLogo = findChildViewById(rootView, R.id.splashLogo);
		TextView splashSubtitle = findChildViewById(rootView, R.id.splashSubtitle);
		LottieAnimationView splashLoading = findChildViewById(rootView, R.id.splashLoading);
		TextView splashStatus = findChildViewById(rootView, R.id.splashStatus);
		TextView splashFooter = findChildViewById(rootView, R.id.splashFooter);
		
		if (splashContainer == null ||
		splashInfoCard == null ||
		splashLogo == null ||
		splashSubtitle == null ||
		splashLoading == null ||
		splashStatus == null ||
		splashFooter == null) {
			
			throw new IllegalStateException("Required views are missing");
		}
		
		return new MainBinding(
		root,
		splashContainer,
		splashInfoCard,
		splashLogo,
		splashSubtitle,
		splashLoading,
		splashStatus,
		splashFooter
		);
	}
	
	/**
	 * Searches each direct child's subtree in order and returns the first match. The root's own id
	 * is never matched, and an id used twice returns the view under the earliest child. A root
	 * that is not a ViewGroup yields null, which bind turns into the missing-views exception.
	 */
	private static <T extends View> T findChildViewById(
	View rootView,
	int id
	) {
		if (rootView instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) rootView;
			
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				
				T result = child.findViewById(id);
				
				if (result != null) {
					return result;
				}
			}
		}
		
		return null;
	}
}
