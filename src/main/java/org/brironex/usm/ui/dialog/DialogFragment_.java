/*
 * Extends DialogFragment with view binding tied to the fragment's view lifecycle. onCreate makes
 * this instance's notifier current and registers the fragment as its listener. onCreateView keeps
 * the superclass view or inflates fragment_dialog, and onViewCreated fires the notifier.
 * onViewChanged then binds the buttons, title, message, data, image, spacers, progress bar and
 * dividers, and hooks the two buttons. onDestroyView clears every bound reference, because the
 * fragment object can outlive its view.
 */
package org.brironex.usm.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.R;

public final class DialogFragment_
    extends DialogFragment
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view between onCreateView and onDestroyView; it is null outside that window, which
     * internalFindViewById relies on.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before the view exists, or after it is destroyed, every lookup yields null instead of
        // throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates fragment_dialog only when the superclass supplies no view. attachToRoot is
        // false because the fragment manager adds the view to the container itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view fields lets the destroyed hierarchy be garbage-collected while the
        // fragment lives on; onViewChanged assigns them again the next time a view is created.
        contentView_ = null;
        buttonPositive = null;
        buttonNegative = null;
        layoutDialogTitle = null;
        textViewTitle = null;
        textViewMessage = null;
        textViewData = null;
        imageView = null;
        spacerLeft = null;
        spacerRight = null;
        layoutButtons = null;
        progressBar = null;
        viewButtonsDivider = null;
        viewDataDivider = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying here, once onCreateView has stored contentView_, lets internalFindViewById
        // find the children.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.buttonPositive = hasViews.internalFindViewById(R.id.buttonPositive);
        this.buttonNegative = hasViews.internalFindViewById(R.id.buttonNegative);
        this.layoutDialogTitle = hasViews.internalFindViewById(R.id.layoutDialogTitle);
        this.textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        this.textViewMessage = hasViews.internalFindViewById(R.id.textViewMessage);
        this.textViewData = hasViews.internalFindViewById(R.id.textViewData);
        this.imageView = hasViews.internalFindViewById(R.id.imageView);
        this.spacerLeft = hasViews.internalFindViewById(R.id.spacerLeft);
        this.spacerRight = hasViews.internalFindViewById(R.id.spacerRight);
        this.layoutButtons = hasViews.internalFindViewById(R.id.layoutButtons);
        this.progressBar = hasViews.internalFindViewById(R.id.progressBar);
        this.viewButtonsDivider = hasViews.internalFindViewById(R.id.viewButtonsDivider);
        this.viewDataDivider = hasViews.internalFindViewById(R.id.viewDataDivider);
        // Listeners are set only for buttons present in the layout; unlike the activities, this
        // class calls no afterViews hook.
        if (this.buttonPositive != null) {
            this.buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment_.this.buttonPositive();
                }
            });
        }
        if (this.buttonNegative != null) {
            this.buttonNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment_.this.buttonNegative();
                }
            });
        }
    }
}
