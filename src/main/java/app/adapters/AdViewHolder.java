package app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import bratania.android.underdogs.NonNull;

/**
 * A list item holding one ad view. Its item view (layout {@code R.layout.ad_view_container}) is the
 * container of the ad view.
 */
public final class AdViewHolder extends RecyclerView.ViewHolder {

    /**
     * The banner or native ad view, set by the adapter.
     */
    public View adView;

    public final ViewGroup adViewContainer;

    public AdViewHolder(@NonNull View itemView) {
        super(itemView);
        adViewContainer = (ViewGroup) itemView;
    }

    /**
     * {@code true} puts {@link #adView} into the container, taking it from any other parent first
     * (a cached view may still sit in another holder), and shows the container; {@code false} hides
     * the container.
     */
    public void showBannerAd(boolean show) {
        if (show && adView != null && adView.getParent() != adViewContainer) {
            if (adView.getParent() instanceof ViewGroup)
                ((ViewGroup) adView.getParent()).removeView(adView);
            adViewContainer.removeAllViews();
            adViewContainer.addView(adView);
        }
        adViewContainer.setVisibility(show && adView != null ? View.VISIBLE : View.GONE);
    }
}
