/*
 * Offers a rewarded video ad that, once watched to its reward, turns on three app features and
 * restarts the main task. showAsDialog shows the fragment. onCreateView builds the watch button,
 * and onActivityCreated obtains and loads the ad. From then on the ad listener drives it: a load
 * enables the button, a reward applies the features, and closing the ad removes the fragment.
 * Failures go through showUnknownErrorMessage, whose dialog reports back via getMessenger to a
 * handler that dismisses this fragment.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.ads.AdMob;
import app.utils.AppSettings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import dlessa.android.rssnews.services.RssNewsUpdaterService;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

public final class FullFeaturesEnablerFragment extends Fad7
		implements MessengerProvider<Fad7>
{

	private static final String CLASSNAME = FullFeaturesEnablerFragment.class.getName();
	private static final Go GO = App.newGo(FullFeaturesEnablerFragment.class.getSimpleName());

	@NonNull
	public static final String DIALOG_TAG = "513ca9be-cb24-4e62-87fe-99869c27c6d6";

	/**
	 * Returns the shown fragment, or null after passing the error to GO.e when show throws, so
	 * callers must handle a null result.
	 */
	@Nullable
	public static <T extends FullFeaturesEnablerFragment> T showAsDialog(@NonNull FragmentManager
																				 fragmentManager)
	{
		var dialog = (FullFeaturesEnablerFragment) new FullFeaturesEnablerFragment().setMessage
				(null);
		((FullFeaturesEnablerFragment) dialog).setShowsDialog(true);
		try
		{
			((FullFeaturesEnablerFragment) dialog).show(fragmentManager, DIALOG_TAG);
			return (T) dialog;
		} catch (Throwable e)
		{
			GO.e(e);
			return null;
		}
	}

	/**
	 * Task ID: show unknown error message.
	 */
	private static final int TASK_ID__UNKNOWN_ERROR_MESSAGE = 0;

	private final Go go = App.newGo(GO.subTag);

	private View progressBar;
	private RewardedVideoAd rewardedVideoAd;
	private ImageView buttonWatch;

	/**
	 * Results from dialogs that name this fragment as messenger provider arrive here; request code
	 * 0 comes from the showUnknownErrorMessage dialog, so closing that dialog also dismisses this
	 * fragment.
	 */
	private final Messenger fad7Messenger = new Messenger(new Fad7Handler()
	{
		@Override
		public void handleMessage(@NonNull Fad7 dialog, int requestCode, @Nullable Message
				message)
		{
			super.handleMessage(dialog, requestCode, message);
			switch (requestCode)
			{
				case TASK_ID__UNKNOWN_ERROR_MESSAGE:
					dismiss();
					break;
			}
		}
	});

	private final View.OnClickListener buttonsOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(@NonNull View v)
		{
			switch (v.getId())
			{
				case R.id.button__watch:
					// The ad is null when onActivityCreated returned early, and not loaded until
					// onRewardedVideoAdLoaded fires; in both cases the error dialog appears
					// instead.
					if (rewardedVideoAd == null || !rewardedVideoAd.isLoaded())
					{
						showUnknownErrorMessage();
						break;
					}
					rewardedVideoAd.show();
					break;
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		View root;

		// No view is built when shown as a dialog and isUsedForAlertDialog is false for this
		// inflater; otherwise the button starts disabled, because onActivityCreated has not yet
		// created the ad.
		if (getShowsDialog() && !isUsedForAlertDialog(inflater))
			root = null;
		else
		{
			root = inflater.inflate(R.layout.fragment__full_features_enabler, container, false);

			progressBar = Views.findById(root, R.id.progress_bar);

			buttonWatch = (ImageView) Views.findById(root, R.id.button__watch);
			buttonWatch.setOnClickListener(buttonsOnClickListener);

			updateUiForButtonWatch();
		}

		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		var rewardAdUnitId = AdMob.getRewardedVideoAdUnitId(getContext());
		// Without ad support or a rewarded unit id, nothing loads and rewardedVideoAd stays null,
		// so the button stays disabled and the lifecycle hooks skip the ad.
		if (!AdMob.isSupported(getContext()) || rewardAdUnitId == null)
		{
			showUnknownErrorMessage();
			return;
		}

		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
		rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
		{
			@Override
			public void onRewarded(RewardItem rewardItem)
			{
				go.d("#onRewarded()");
				// The reward sets all three feature flags before starting the news updater,
				// sending the broadcast and restarting the main activity task.
				AppSettings.Features.setAudioEffectsEnabled(getContext(), true);
				AppSettings.Features.setSchedulesEnabled(getContext(), true);
				AppSettings.Features.setNewsEnabled(getContext(), true);

				RssNewsUpdaterService.IntentBuilder
						.newUpdater(getContext(), MainActivity.makeRestartTaskPendingIntent
								(getContext()))
						.start();
				Gi3.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED");
				new MainActivity.IntentBuilder(getContext()).makeRestartTask().start();
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode)
			{
				go.d("#onRewardedVideoAdFailedToLoad() >> " +
						errorCode);
				// A failed load leaves the button disabled and shows the error dialog.
				showUnknownErrorMessage();
			}

			@Override
			public void onRewardedVideoAdLoaded()
			{
				go.d("#onRewardedVideoAdLoaded()");

				progressBar.setVisibility(View.GONE);

				updateUiForButtonWatch();
			}

			@Override
			public void onRewardedVideoAdOpened()
			{
				go.d("#onRewardedVideoAdOpened()");
			}

			@Override
			public void onRewardedVideoStarted()
			{
				go.d("#onRewardedVideoStarted()");
			}

			@Override
			public void onRewardedVideoAdClosed()
			{
				go.d("#onRewardedVideoAdClosed()");
				try
				{
					// commitNowAllowingStateLoss removes the fragment at once, even after the
					// activity has saved its state; a failure goes to go.e and the fragment stays.
					getFragmentManager().beginTransaction().remove
							(FullFeaturesEnablerFragment.this).commitNowAllowingStateLoss();
				} catch (Throwable e)
				{
					go.e(e);
				}
			}

			@Override
			public void onRewardedVideoAdLeftApplication()
			{
				go.d("#onRewardedVideoAdLeftApplication()");
			}
		});
		rewardedVideoAd.loadAd(rewardAdUnitId, AdMob.newAdRequest());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (rewardedVideoAd != null)
		{
			try
			{
				rewardedVideoAd.resume(getContext());
			} catch (Throwable e)
			{
				go.e(e);
			}
		}
	}

	@Override
	public void onPause()
	{
		// The ad is paused before super.onPause and destroyed before super.onDestroy, each in its
		// own try, so an ad error does not stop the lifecycle call.
		if (rewardedVideoAd != null)
		{
			try
			{
				rewardedVideoAd.pause(getContext());
			} catch (Throwable e)
			{
				go.e(e);
			}
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (rewardedVideoAd != null)
		{
			try
			{
				rewardedVideoAd.destroy(getContext());
			} catch (Throwable e)
			{
				go.e(e);
			}
		}

		super.onDestroy();
	}

	@NonNull
	@Override
	public Messenger getMessenger(@NonNull Fad7 dialog)
	{
		return fad7Messenger;
	}

	private void updateUiForButtonWatch()
	{
		// Enabled only while a loaded ad exists. When disabled, the tint is applied only if its
		// alpha is above zero: 0x80FFFFFF (alpha 128) tints the image, while 0x00FFFFFF (alpha 0)
		// clears any filter.
		buttonWatch.setEnabled(rewardedVideoAd != null && rewardedVideoAd.isLoaded());
		if (buttonWatch.isEnabled()) buttonWatch.clearColorFilter();
		else
		{
			var colorFilter = Ru.getColor(getContext(), R.color
					.fragment__full_features_enabler__button__watch__filter__disabled);
			if (Color.alpha(colorFilter) > 0) buttonWatch.setColorFilter(colorFilter);
			else buttonWatch.clearColorFilter();
		}
	}

	private void showUnknownErrorMessage()
	{
		// Task id 0 and this fragment as messenger provider route the dialog's result back to
		// fad7Messenger; the dialog shows the unknown-error text with one OK button.
		new Fad7(TASK_ID__UNKNOWN_ERROR_MESSAGE, new MessengerProvider[]{this})
				.setMessage(R.string.msg__unknown_error_try_again)
				.setOnDismissListener(Message.obtain(null, -13))
				.setNegativeButton(android.R.string.ok)
				.show(getFragmentManager());
	}
}
