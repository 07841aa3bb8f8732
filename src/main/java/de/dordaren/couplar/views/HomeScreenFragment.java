/*
 * Runs on-device image recognition for a host activity that must both extend CraftARActivity and
 * implement OnScanFragmentListener, and forwards readiness, failures and search outcomes to that
 * host. The host calls initRecognition first. It starts the SDK and capture, makes this fragment
 * the search handler, and adds a collection file. Once the file is added, the collection is set on
 * the recognizer, and collectionReady then picks up the camera. collectionSuccessfullyAdded and
 * the camera reference gate the later calls, so animation, camera start and stop, and single-shot
 * search do nothing until those steps have succeeded.
 */
package de.dordaren.couplar.views;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.craftar.CraftARActivity;
import com.craftar.CraftARCamera;
import com.craftar.CraftARError;
import com.craftar.CraftAROnDeviceCollection;
import com.craftar.CraftAROnDeviceCollectionManager;
import com.craftar.CraftAROnDeviceIR;
import com.craftar.CraftARResult;
import com.craftar.CraftARSDK;
import com.craftar.CraftARSearchResponseHandler;
import com.craftar.SetCloudCollectionListener;
import com.craftar.SetOnDeviceCollectionListener;

import de.dordaren.couplar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class HomeScreenFragment extends Fragment implements SetCloudCollectionListener, SetOnDeviceCollectionListener, CraftARSearchResponseHandler {

    // Lottie animation view
    private LottieAnimationView lottieAnimationView;

    // Lottie Animator listener
    private Animator.AnimatorListener lottieAnimatorCancelListener;

    // on scan fragment interface
    interface OnScanFragmentListener{
        /**
         * Called from onAttach only after the activity has passed both host checks.
         */
        void onCreateScanFragment();
        /**
         * Receives the SDK's error list from collectionReady; it is null when the no-argument
         * variant fired.
         */
        void couplePackageReady(List<CraftARError> craftARErrorList);
        void setCouplePackageFailed(CraftARError craftARError);
        void searchResults(List<CraftARResult> results, long searchTimeMillis, int eventID);
        void searchFailed(CraftARError er, int eventID);
    }

    // on scan fragment listener
    private OnScanFragmentListener fragmentListener;

    // on device collection
    private CraftAROnDeviceCollection craftAROnDeviceCollection;

    // get collection
    public CraftAROnDeviceCollection getCraftAROnDeviceCollection() { return craftAROnDeviceCollection; }

    // collection success flag
    private boolean collectionSuccessfullyAdded = false;

    // collection success flag getter
    public boolean getCollectionSuccessfullyAdded() { return collectionSuccessfullyAdded; }

    /**
     * Null until collectionReady; every camera use checks it first.
     */
    private CraftARCamera camera;
    /**
     * Set by initRecognition; collectionReady reads it, so initRecognition has to run before a
     * collection can become ready.
     */
    private CraftARSDK craftARSDK;
    private CraftAROnDeviceCollectionManager craftAROnDeviceCollectionManager;

    private CraftAROnDeviceIR craftAROnDeviceIR;

    public HomeScreenFragment() {
        // Required empty public constructor
    }

    public static HomeScreenFragment newInstance() {
        HomeScreenFragment fragment = new HomeScreenFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset on each view creation, so animation and camera control stay off until a collection
        // is added again.
        collectionSuccessfullyAdded = false;

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_home_screen, container, false);

        // Attached by toggleAnimation while the animation runs. At the end of the first cycle, or
        // at its first repeat, it stops and hides the view, so each toggle plays a single cycle.
        lottieAnimatorCancelListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // stop lottie animation; the listeners go first, since a cancel reports an end
                lottieAnimationView.removeAllAnimatorListeners();
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // stop lottie animation; the listeners go first, since a cancel reports an end
                lottieAnimationView.removeAllAnimatorListeners();
                lottieAnimationView.cancelAnimation();
                lottieAnimationView.setVisibility(View.INVISIBLE);
            }
        };

        // set reference to lottie animation view
        lottieAnimationView = (LottieAnimationView) view.findViewById(R.id.scan_animation_lottie);


        return view;
    }

    /**
     * A host without the listener interface fails first, then one that is not a CraftARActivity;
     * onCreateScanFragment runs only when both checks pass.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // is caller part of the implementation?
        if (activity instanceof OnScanFragmentListener) {
            fragmentListener = (OnScanFragmentListener) activity;
        } else {
            throw new RuntimeException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // activity has to be a CraftARActivity
        if(activity instanceof CraftARActivity) {
            // fragment created here
            if(fragmentListener != null) {
                // create scan fragment
                fragmentListener.onCreateScanFragment();
            }
        } else {
            throw new RuntimeException(activity.toString()
                    + " must extend CraftARActivity");
        }
    }

    /**
     * Once the listener is cleared, SDK callbacks that arrive later are dropped by their null
     * checks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // nullify items
        fragmentListener = null;
    }

    /**
     * Collection progress is ignored.
     */
    @Override
    public void setCollectionProgress(double v) {
        return;
    }

    // play or pause lottie animation
    public void toggleAnimation(boolean isPlay) {
        // With isPlay false, or with no collection yet, nothing starts here. An animation that is
        // already running still gets the listener below and ends after its current cycle.
        if(isPlay && collectionSuccessfullyAdded) {
            // enable it
            lottieAnimationView.setVisibility(View.VISIBLE);
            // Clearing first keeps the stop listener from piling up when play is toggled
            // repeatedly; the check below adds it again once playAnimation has started.
            lottieAnimationView.removeAllAnimatorListeners();
            lottieAnimationView.playAnimation();
        }

        // stop the animation after its first run
        if (lottieAnimationView.isAnimating()) {
            // add cancellation listener
            lottieAnimationView.addAnimatorListener(lottieAnimatorCancelListener);
        }
    }

    // stop cam
    public void stopCam() {
        // Like startCam, this is a no-op until the camera exists and the collection has been
        // added.
        if(camera != null && collectionSuccessfullyAdded) {
            camera.stopCapture();
        }
    }

    // start cam
    public void startCam() {
        if(camera != null && collectionSuccessfullyAdded) {
            camera.restartCapture();
        }
    }

    // on device recognition
    public void initRecognition(CraftARActivity craftARActivity, File collectionFile) {
        // init sdk
        craftARSDK = CraftARSDK.Instance();
        // The collection is added last, after this fragment is registered as the search response
        // handler, so searches have a receiver from the moment the collection is set.
        craftARSDK.init(craftARActivity);

        // enable camera capture
        craftARSDK.startCapture(craftARActivity);

        // get on device recognition
        craftAROnDeviceIR = CraftAROnDeviceIR.Instance();

        // pass search controller
        craftARSDK.setSearchController(craftAROnDeviceIR.getSearchController());

        // pass response handler
        craftAROnDeviceIR.setCraftARSearchResponseHandler(this);

        // set collection manager
        craftAROnDeviceCollectionManager = CraftAROnDeviceCollectionManager.Instance();

        // add collection and set reference when succeeded
        craftAROnDeviceCollectionManager.addCollection(collectionFile, new CraftAROnDeviceCollectionManager.AddCollectionListener() {
            // success
            @Override
            public void collectionAdded(CraftAROnDeviceCollection collection ) {
                Log.d(HomeScreenFragment.class.getName(), "Added collection: " + collection.getName() + ", " + collection.getPublicKey());
                // The reference and the flag are stored before setCollection, so both already hold
                // whenever collectionReady or setCollectionFailed fires for this collection.
                HomeScreenFragment.this.craftAROnDeviceCollection = collection;
                HomeScreenFragment.this.collectionSuccessfullyAdded = true;
                craftAROnDeviceIR.setCollection( collection, HomeScreenFragment.this);
            }

            // add progress -packaging extract process
            @Override
            public void addCollectionProgress(float progress) {
                Log.d(HomeScreenFragment.class.getName(), "proccess: " + progress);
            }

            // failure
            @Override
            public void addCollectionFailed(CraftARError error){
                Log.e(HomeScreenFragment.class.getName(), "Failed to add collection: " + error.getErrorCode() + ", " + error.getErrorMessage());
                // The host is not notified of this failure; only the log records it, and the
                // cleared flag keeps animation and camera control disabled.
                HomeScreenFragment.this.collectionSuccessfullyAdded = false;
            }
        });
    }

    @Override
    public void collectionReady() {
        // Delegates with a null error list, which reaches the host as it is.
        this.collectionReady(null);
    }

    @Override
    public void collectionReady(List<CraftARError> craftARErrorList) {
        // set reference to camera
        camera = craftARSDK.getCamera();

        if(fragmentListener != null) {
            // invoke couple package ready
            fragmentListener.couplePackageReady(craftARErrorList);
        }

    }

    @Override
    public void setCollectionFailed(CraftARError craftARError) {
        // Forwarded to the host; no camera is taken on this path.
        if(fragmentListener != null) {
            // failed to set couple package
            fragmentListener.setCouplePackageFailed(craftARError);
        }
    }

    // search for ar items
    public void singleShotSearch() {
        // Outcomes come back through searchResults or searchFailed below.
        if(camera != null) { // enable single shot search
            craftARSDK.singleShotSearch();
        }
    }

    // search results
    @Override
    public void searchResults(ArrayList<CraftARResult> results, long elapsedTime, int requestCode) {
        // Capture restarts before the host is told, on both the result and the failure path, so
        // the camera runs again whichever way a search ended.
        if(camera != null) {
            camera.restartCapture();
        }

        // invoke interface method
        if(fragmentListener != null){
            fragmentListener.searchResults(results, elapsedTime, requestCode);
        }
    }

    // search failed
    @Override
    public void searchFailed(CraftARError craftARError, int requestCode) {
        if(camera != null) {
            camera.restartCapture();
        }

        // invoke interface method
        if(fragmentListener != null){
            fragmentListener.searchFailed(craftARError, requestCode);
        }
    }
}
