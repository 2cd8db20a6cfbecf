/*
 * Shows one widget package as a set of panels and lets the user install, select, deselect or
 * configure it. The host activity must implement WidgetFragmentListener; it supplies the selection
 * state and receives selection changes. The package name and description travel in the argument
 * bundle from newInstance to onCreate. onCreateView builds the view and wires its four buttons.
 * Each onResume or onActivationChanged call recomputes the installed and selected state and
 * switches which panels are visible.
 */
package cz.evnovex.bokehwatchface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.evnovex.bokehwatchface.util.TypefaceUtils;

public class WidgetFragment extends Fragment {
    private static final String ARG_PACKAGE_NAME = "packageName";
    private static final String ARG_DESCRIPTION  = "description";

    private String packageName;
    private String description;
    private WidgetFragmentListener listener;

    private View panelInstall;
    private View panelActivate;
    private View panelDeactivate;
    private View panelConfig;

    /**
     * The values go in the argument Bundle rather than in fields, so they survive when the system
     * recreates the fragment from its arguments.
     */
    public static WidgetFragment newInstance(String packageName, String description) {
        WidgetFragment fragment = new WidgetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, packageName and description both stay null.
        if (getArguments() != null) {
            packageName = getArguments().getString(ARG_PACKAGE_NAME);
            description = getArguments().getString(ARG_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_widget, container, false);
        ((TextView) fragmentView.findViewById(R.id.descriptionInfo)).setText(description);

        // The panels are kept in fields because updateLegacyGui toggles them later, so it must not
        // run before this method has set them.
        panelInstall    = fragmentView.findViewById(R.id.panelInstall);
        panelActivate   = fragmentView.findViewById(R.id.panelActivate);
        panelDeactivate = fragmentView.findViewById(R.id.panelDeactivate);
        panelConfig     = fragmentView.findViewById(R.id.panelConfig);

        panelInstall.findViewById(R.id.buttonInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onInstall(); }
        });
        panelActivate.findViewById(R.id.buttonActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onActivate(); }
        });
        panelDeactivate.findViewById(R.id.buttonDeactivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onDeactivate(); }
        });
        panelConfig.findViewById(R.id.buttonConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onConfigure(); }
        });

        TypefaceUtils.applyTypefaces(getActivity(), fragmentView);
        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity that does not implement the listener, and the
            // exception is rethrown with a message naming the activity.
            listener = (WidgetFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement WidgetFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is refreshed on every resume because the package may have been installed or
        // removed while the user was in the store or another app.
        refreshInstalledAndLegacyGui();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this the fragment must be attached again before any refresh or button action,
        // since those calls go through the listener.
        listener = null;
    }

    private void refreshInstalledAndLegacyGui() {
        // The widget counts as installed when it is signed with the same key as this app
        boolean installed = getActivity().getPackageManager().checkSignatures("cz.evnovex.bokehwatchface", packageName) >= PackageManager.SIGNATURE_MATCH;
        // The selection state belongs to the host activity, not to this fragment.
        boolean selected  = listener.onGetWidgetSelected(packageName);
        updateLegacyGui(installed, selected);
    }

    private void updateLegacyGui(boolean installed, boolean selected) {
        // Not installed shows only the install panel. Installed and not selected shows the
        // activate and config panels. Installed and selected shows the deactivate and config
        // panels.
        panelInstall.setVisibility(installed ? View.GONE : View.VISIBLE);
        panelActivate.setVisibility(installed && !selected ? View.VISIBLE : View.GONE);
        panelDeactivate.setVisibility(installed && selected ? View.VISIBLE : View.GONE);
        panelConfig.setVisibility(installed ? View.VISIBLE : View.GONE);
    }

    private void onInstall() {
        try {
            // The market: scheme opens a store app. If no activity handles it, startActivity
            // throws and the same id is opened as a web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Throwable t) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void onActivate() {
        listener.onSelectWidget(packageName);
    }

    private void onDeactivate() {
        // Deactivating passes null to the host as the selected package.
        listener.onSelectWidget(null);
    }

    private void onConfigure() {
        try {
            // setPackage limits the config action to the widget's own package. If that package has
            // no matching activity, the launch throws and an error dialog is shown instead.
            startActivity(new Intent("cz.evnovex.bwfe.CONFIG").setPackage(packageName));
        } catch (Throwable t) {
            reportConfigError();
        }
    }

    private void reportConfigError() {
        // The neutral button has no handler, so it only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_title)
                .setMessage(R.string.widgetConfigFailed)
                .setNeutralButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Lets the host bring the panels up to date after a selection change without waiting for the
     * next resume. The view must already be created.
     */
    public void onActivationChanged() {
        refreshInstalledAndLegacyGui();
    }

    /**
     * Implemented by the hosting activity. onGetWidgetSelected answers whether a package is the
     * current selection, and onSelectWidget receives a package to select, or null.
     */
    public interface WidgetFragmentListener {
        void onSelectWidget(String packageName);

        void onUnselectWidget(String packageName);

        boolean onGetWidgetSelected(String packageName);
    }
}
