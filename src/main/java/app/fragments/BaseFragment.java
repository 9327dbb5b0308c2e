package app.fragments;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.Param;

/**
 * Base of the app's fragments: a {@link Fad7} that may know the logical index of the tab hosting it.
 */
public class BaseFragment extends Fad7
{
    private static final String CLASSNAME = BaseFragment.class.getName();

    /**
     * Logical index of the tab that hosts this fragment.<br>
     * Type: {@code int}, optional, input, -1 if the fragment is not on a tab.
     */
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_INDEX = CLASSNAME + ".INDEX";
}
