package app.fragments;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.R;
import app.utils.AppSettings;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * The channels tab: the regions list, and on top of it (on the child back stack) the channels of the
 * region the user opened. The region opened last opens again on the next start; BACK closes it.
 */
public final class RadioChannelManagerFragment extends BaseFragment implements MessengerProvider<Fad7>
{
    private static final String CLASSNAME = RadioChannelManagerFragment.class.getName();

    /**
     * Name of the clicked region, in the data of the region-clicked message.<br>
     * Type: {@link CharSequence}, output.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_RADIO_REGION_NAME = CLASSNAME + ".RADIO_REGION_NAME";

    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    private static final String EXTRA_ON_RADIO_REGION_CLICKED_LISTENER = CLASSNAME + ".ON_RADIO_REGION_CLICKED_LISTENER";

    /** The root view, which is also the container of the child fragments. */
    private static final int CONTAINER_ID = R.id.fragment__radio_channel_manager__container;

    /**
     * @param listener a copy is sent when a region is opened, with the region name under
     *                 {@link #EXTRA_RADIO_REGION_NAME}; {@code null} removes it. Kept in the arguments.
     */
    @NonNull
    public RadioChannelManagerFragment setOnRadioRegionClickedListener(@Nullable Message listener)
    {
        getArguments().putParcelable(EXTRA_ON_RADIO_REGION_CLICKED_LISTENER, listener);
        return this;
    }

    /** Receives the region clicks of the child RadioRegionsFragment. */
    private final Messenger messenger = new Messenger(new Fad7Handler()
    {
        @Override
        public void handleMessage(@NonNull Fad7 fad7, int taskId, @NonNull Message msg)
        {
            openRegion(msg.getData().getLong(RadioRegionsFragment.EXTRA_REGION_ID, -1),
                    msg.getData().getCharSequence(RadioRegionsFragment.EXTRA_REGION_NAME));
        }
    }.setHost(this));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = new FrameLayout(inflater.getContext());
        view.setId(CONTAINER_ID);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After re-creation the child fragment manager has restored the children itself; the
        // listener hears again about the open region (its name is the entry's bread crumb title).
        if (savedInstanceState == null)
            fm.beginTransaction()
                    .add(CONTAINER_ID, withIndex(new RadioRegionsFragment().setOnRegionClickedListener(Message.obtain())))
                    .commit();
        else if (fm.getBackStackEntryCount() > 0)
            notifyRegionClicked(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getBreadCrumbTitle());
    }

    /**
     * Children (new or restored) send their messages here; only the regions list sends any.
     */
    @Override
    public void onAttachFragment(Fragment childFragment)
    {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof RadioRegionsFragment)
            ((Fad7) childFragment).addMessengerProviders(this);
    }

    @Nullable
    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7)
    {
        return messenger;
    }

    /**
     * Closes the open region, if any. The last working region is cleared, so the regions list
     * (which re-opens it on each load) stays shown.
     */
    @Override
    public boolean onBackPressed()
    {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            return super.onBackPressed();
        AppSettings.setUserLastWorkingRadioRegionId(getContext(), -1);
        fm.popBackStack();
        return true;
    }

    /**
     * Tells the listener, then pushes the region's channels onto the child back stack (named by the
     * region id, titled with its name; a region already on top is not pushed again).
     */
    private void openRegion(long regionId, @Nullable CharSequence regionName)
    {
        notifyRegionClicked(regionName);
        FragmentManager fm = getChildFragmentManager();
        String name = Long.toString(regionId);
        int count = fm.getBackStackEntryCount();
        if (count == 0 || !name.equals(fm.getBackStackEntryAt(count - 1).getName()))
            fm.beginTransaction()
                    .replace(CONTAINER_ID, withIndex(new RadioChannelsFragment().setRegionId(regionId)))
                    .addToBackStack(name)
                    .setBreadCrumbTitle(regionName)
                    .commitAllowingStateLoss();
    }

    private void notifyRegionClicked(@Nullable CharSequence regionName)
    {
        Message msg = cloneMessage(EXTRA_ON_RADIO_REGION_CLICKED_LISTENER);
        if (msg != null)
        {
            Bundle data = new Bundle();
            data.putCharSequence(EXTRA_RADIO_REGION_NAME, regionName);
            msg.setData(data);
            sendMsg(msg);
        }
    }

    /** Gives {@code child} this tab's index, so its menu shows on this tab. */
    @NonNull
    private Fragment withIndex(@NonNull Fragment child)
    {
        child.getArguments().putInt(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX, -1));
        return child;
    }
}
