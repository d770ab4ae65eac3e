/*
 * Tracks the status fragments shown in the activity's top fragment space and decides which one of
 * them is visible. addFragment, hideFragment, removeFragment and updateState each start one
 * FragmentTransaction on the activity from SmartApp. Each walks the weak-reference list to prune
 * cleared entries and to note whether another pending fragment exists. Each then hides, shows,
 * adds or removes fragments and commits once. onSave pauses transactions, so these methods only
 * change the list; onRestore resumes them, re-syncs the list with the fragment manager and runs
 * updateState. List order decides which fragment gets shown when the visible one goes away.
 */
package com.lorvinex.smartexp;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class StatusFragmentManager {

    /**
     * Set to false by onSave and back to true by onRestore. While false, no transaction is
     * started, so nothing is committed after the activity state has been saved, which the fragment
     * library rejects with IllegalStateException.
     */
    private boolean doTransactions = true;
    /**
     * Weak references keep this manager from holding fragments alive. Cleared entries are pruned
     * during the walks, and the first eligible entry in list order is the one shown next.
     */
    private List<WeakReference<IStatusFragment>> statusFrags = new ArrayList<>(10);

    StatusFragmentManager() {
    }

    /**
     * The flag is set first so that updateState builds a real transaction. Reconciling runs before
     * updateState so that it works on the fragments the fragment manager currently holds.
     */
    void onRestore() {
        doTransactions = true;
        reconcileWithFragmentManager();
        updateState();
    }

    /**
     * Stop tracking fragments that are no longer in the fragment manager and start tracking
     * status fragments in the fragment manager that aren't tracked yet
     */
    private void reconcileWithFragmentManager() {
        // With no current activity the list is left untouched, both here and in every other method
        // that checks this.
        AppCompatActivity appCompatActivity = SmartApp.instance().getActivity();
        if (appCompatActivity == null)
            return;

        List<Fragment> fragments = appCompatActivity.getSupportFragmentManager().getFragments();

        // Pruning runs before adding, so a cleared entry, or one that is attached but not in this
        // fragment manager, is never counted as tracked. An entry never attached yet stays tracked;
        // one of a destroyed activity (its lifecycle past INITIALIZED) does not.
        // Surviving entries keep their order, and untracked fragments are appended in
        // fragment-manager order.
        Iterator<WeakReference<IStatusFragment>> iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            WeakReference<IStatusFragment> frag = iterator.next();
            IStatusFragment statusFrag = frag.get();

            if ((statusFrag != null) && (fragments.contains(statusFrag.getFragment())
                    || statusFrag.getFragment().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED)) {
                // Already added
            } else {
                iterator.remove();
            }
        }

        // Fragments in the manager that don't implement IStatusFragment are ignored. isTracked
        // stops a fragment that survived pruning from being added twice.
        for (Fragment fragment : fragments) {
            if (fragment instanceof IStatusFragment) {
                IStatusFragment statusFrag = (IStatusFragment) fragment;

                if (!isTracked(statusFrag)) {
                    statusFrags.add(new WeakReference<>(statusFrag));
                }
            }
        }
    }

    /**
     * A linear scan by reference identity. A cleared reference yields null, so it never matches a
     * non-null argument.
     */
    private boolean isTracked(IStatusFragment statusFragment) {
        for (WeakReference<IStatusFragment> trackedFrag : statusFrags) {
            if (trackedFrag.get() == statusFragment)
                return true;
        }

        return false;
    }

    void onSave() {
        doTransactions = false;
    }

    /**
     * Matches the exact runtime class only, so a subclass of targetClass is not returned. It
     * returns the first match in list order, or null if there is none, and prunes cleared entries
     * it passes along the way.
     */
    public IStatusFragment findInstanceOf(Class<?> targetClass) {
        Iterator<WeakReference<IStatusFragment>> iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            IStatusFragment frag = iterator.next().get();

            if (frag == null) {
                iterator.remove();
            } else {
                if (frag.getClass().equals(targetClass)) {
                    return frag;
                }
            }
        }

        return null;
    }

    /**
     * Add the fragment to the list and fragment manager and then adjust the hidden/visible
     * fragments
     *
     * @param statusFragment The interested fragment to be added to the activity
     */
    public void addFragment(IStatusFragment statusFragment) {
        AppCompatActivity appCompatActivity = SmartApp.instance().getActivity();
        if (appCompatActivity == null)
            return;

        Timber.d("add: %s", statusFragment.getClass().getSimpleName());

        // The transaction stays null while paused, so every transaction step below also checks it.
        FragmentTransaction transaction = null;
        if (doTransactions) {
            transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
        }

        // Unlike in the other methods, here a pending fragment is any other fragment that isn't
        // done and isn't remainHidden, including low-priority ones. Example: the list holds
        // low-priority A (not done) and low-priority B is added; this flag becomes true, so B is
        // added hidden.
        boolean hasPrimaryTimedFrags = false;
        Iterator<WeakReference<IStatusFragment>> iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            IStatusFragment existingFrag = iterator.next().get();

            if (existingFrag == null) {
                iterator.remove();
            } else {
                if ((existingFrag != statusFragment) && !existingFrag.isDone() && !existingFrag.remainHidden()) {
                    hasPrimaryTimedFrags = true;
                }
            }
        }

        // Set when the given fragment ends up shown, so the others get hidden
        boolean hideOthers = false;
        // Marks whether the fragment is already in the list. If it is, it is shown again only when
        // it is hidden, may be shown, and is not a low-priority fragment held back by a pending
        // one.
        boolean alreadyAdded = false;
        iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            WeakReference<IStatusFragment> frag = iterator.next();
            IStatusFragment existingFrag = frag.get();

            if (existingFrag == statusFragment) {
                alreadyAdded = true;

                // Already added, update visibility if fragment isn't already visible
                if (existingFrag.isHidden() && !existingFrag.remainHidden()) {
                    if(!existingFrag.isLowPriority() || !hasPrimaryTimedFrags) {
                        if (doTransactions && (transaction != null)) {
                            // show or hide may throw IllegalStateException. It is logged and
                            // reported to Crashlytics so that the remaining steps still run and
                            // the transaction is still committed.
                            try {
                                transaction.show(existingFrag.getFragment());
                            } catch (IllegalStateException e) {
                                Timber.e(e);
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        hideOthers = true;
                    }
                }
            }
        }

        // A new fragment is appended at the end of the list. It is added to the container only
        // when the fragment manager doesn't hold it already.
        if (!alreadyAdded) {
            statusFrags.add(new WeakReference<>(statusFragment));

            if (doTransactions) {
                if (!statusFragment.getFragment().isAdded() && (transaction != null)) {
                    transaction.add(R.id.top_fragment_space, statusFragment.getFragment());
                }
            }

            // The new fragment goes in hidden if it must remain hidden, or if it is low priority
            // while another pending fragment exists. Otherwise it becomes the visible one.
            // Example: primary B is added while A is shown, so hideOthers is set and A is hidden
            // below.
            if (statusFragment.remainHidden() || ((statusFragment.isLowPriority() && hasPrimaryTimedFrags))) {
                if (doTransactions && (transaction != null)) {
                    try {
                        transaction.hide(statusFragment.getFragment());
                    } catch (IllegalStateException e) {
                        Timber.e(e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } else {
                hideOthers = true;
            }
        }

        // Hides every other tracked fragment, visible or not, so at most the given fragment stays
        // shown.
        for (WeakReference<IStatusFragment> frag : statusFrags) {
            IStatusFragment existingFrag = frag.get();

            if (hideOthers && (existingFrag != statusFragment)) {
                if (doTransactions && (transaction != null)) {
                    try {
                        transaction.hide(existingFrag.getFragment());
                    } catch (IllegalStateException e) {
                        Timber.e(e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }

        // All the show, hide and add steps are applied together in this single commit.
        if (doTransactions && (transaction != null)) {
            transaction.commit();
        }

        Timber.d("after add count: %s", statusFrags.size());
        if (statusFrags.size() > 0) {
            for (WeakReference<IStatusFragment> frag : statusFrags) {
                IStatusFragment existingFragment = frag.get();

                String logEntry = "frag: " + existingFragment.getFragment().getClass().getSimpleName() + " visible:" + existingFragment.isVisible() +
                        " done:" + existingFragment.isDone() + " lowPriority:" + existingFragment.isLowPriority() + " remainHidden:" + existingFragment.remainHidden();

                Timber.d(logEntry);
            }
        }
    }

    /**
     * Hide the status fragment but keep it in the list
     *
     * @param statusFragment Fragment to be hidden
     */
    public void hideFragment(IStatusFragment statusFragment) {
        // The entry stays in the list, so a later addFragment with the same instance shows it
        // again instead of adding it.
        AppCompatActivity appCompatActivity = SmartApp.instance().getActivity();
        if (appCompatActivity == null)
            return;

        Timber.d("hide: %s", statusFragment.getClass().getSimpleName());

        FragmentTransaction transaction = null;
        if (doTransactions) {
            transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
        }

        boolean needShowSomething = false;
        // Here a pending fragment means one that is not low priority and not remainHidden; the
        // isDone state is not checked.
        boolean hasPrimaryTimedFrags = false;
        Iterator<WeakReference<IStatusFragment>> iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            IStatusFragment existingFrag = iterator.next().get();

            if (existingFrag == null) {
                iterator.remove();
            } else {
                if (existingFrag == statusFragment) {
                    // Only need to show something if we were visible
                    needShowSomething = existingFrag.isVisible();

                    if (doTransactions) {
                        Timber.w("hide something: %s", existingFrag.getClass().getName());
                        // requireNonNull cannot fail here, because the transaction was created
                        // whenever doTransactions is true.
                        Objects.requireNonNull(transaction).hide(existingFrag.getFragment());
                    }
                } else {
                    if(!existingFrag.isLowPriority() && !existingFrag.remainHidden()) {
                        hasPrimaryTimedFrags = true;
                    }
                }
            }
        }

        // A replacement is needed only when the hidden fragment was visible. It is the first other
        // entry that isn't done, isn't remainHidden, and isn't low priority while a pending
        // fragment exists. Example: for the list [A low-priority, B primary, C visible], hiding C
        // skips A and shows B.
        if (needShowSomething) {
            for (WeakReference<IStatusFragment> frag : statusFrags) {
                IStatusFragment existingFrag = frag.get();

                // By default show the first presented frag that isn't done
                if ((existingFrag != statusFragment) && !existingFrag.isDone() && !existingFrag.remainHidden() && (!existingFrag.isLowPriority() || !hasPrimaryTimedFrags)) {
                    if (doTransactions) {
                        Timber.w("show something: %s", existingFrag.getClass().getName());
                        Objects.requireNonNull(transaction).show(existingFrag.getFragment());
                    }

                    // The break ensures at most one fragment is shown.
                    break;
                }
            }
        }

        if (doTransactions) {
            Objects.requireNonNull(transaction).commit();
        }

        Timber.d("after hide count: %s", statusFrags.size());
        if (statusFrags.size() > 0) {
            for (WeakReference<IStatusFragment> frag : statusFrags) {
                IStatusFragment existingFragment = frag.get();

                String logEntry = "frag: " + existingFragment.getFragment().getClass().getSimpleName() + " visible:" + existingFragment.isVisible() +
                        " done:" + existingFragment.isDone() + " lowPriority:" + existingFragment.isLowPriority() + " remainHidden:" + existingFragment.remainHidden();

                Timber.d(logEntry);
            }
        }
    }

    /**
     * Works like hideFragment, but also takes the fragment out of the fragment manager and out of
     * the list. While paused, the entry stays in the list.
     */
    public void removeFragment(IStatusFragment statusFragment) {
        AppCompatActivity appCompatActivity = SmartApp.instance().getActivity();
        if (appCompatActivity == null)
            return;

        Timber.d("remove: %s", statusFragment.getClass().getSimpleName());

        FragmentTransaction transaction = null;
        if (doTransactions) {
            transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
        }

        boolean needShowSomething = false;
        boolean hasPrimaryTimedFrags = false;
        Iterator<WeakReference<IStatusFragment>> iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            IStatusFragment existingFrag = iterator.next().get();

            if (existingFrag == null) {
                iterator.remove();
            } else {
                if (existingFrag == statusFragment) {
                    // Only need to show something if we were visible
                    needShowSomething = existingFrag.isVisible();

                    if (doTransactions) {
                        Objects.requireNonNull(transaction).remove(existingFrag.getFragment());
                        // The entry is removed during the walk so the replacement search below
                        // never picks it.
                        iterator.remove();
                    }
                } else {
                    if(!existingFrag.isLowPriority() && !existingFrag.remainHidden()) {
                        hasPrimaryTimedFrags = true;
                    }
                }
            }
        }

        if (needShowSomething) {
            for (WeakReference<IStatusFragment> frag : statusFrags) {
                IStatusFragment existingFrag = frag.get();

                // By default show the first presented frag that isn't done
                if ((existingFrag != statusFragment) && !existingFrag.isDone() && !existingFrag.remainHidden() && (!existingFrag.isLowPriority() || !hasPrimaryTimedFrags)) {
                    if (doTransactions) {
                        Objects.requireNonNull(transaction).show(existingFrag.getFragment());
                    }

                    break;
                }
            }
        }

        if (doTransactions) {
            Objects.requireNonNull(transaction).commit();
        }

        Timber.d("after remove count: %s", statusFrags.size());
        if (statusFrags.size() > 0) {
            for (WeakReference<IStatusFragment> frag : statusFrags) {
                IStatusFragment existingFragment = frag.get();

                String logEntry = "frag: " + existingFragment.getFragment().getClass().getSimpleName() + " visible:" + existingFragment.isVisible() +
                        " done:" + existingFragment.isDone() + " lowPriority:" + existingFragment.isLowPriority() + " remainHidden:" + existingFragment.remainHidden();

                Timber.d(logEntry);
            }
        }
    }

    /**
     * Drop the done fragments and show the first remaining fragment that should be visible
     * based on its state and priority.
     */
    private void updateState() {
        AppCompatActivity appCompatActivity = SmartApp.instance().getActivity();
        if (appCompatActivity == null)
            return;

        FragmentTransaction transaction = null;
        if (doTransactions) {
            transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
        }

        boolean needShowSomething = false;
        boolean hasPrimaryTimedFrags = false;
        Iterator<WeakReference<IStatusFragment>> iterator = statusFrags.iterator();
        while (iterator.hasNext()) {
            IStatusFragment frag = iterator.next().get();

            if (frag == null) {
                iterator.remove();
            } else {
                if (frag.isDone()) {
                    // Only need to show something if we were visible
                    needShowSomething |= frag.isVisible();

                    if (doTransactions) {
                        Objects.requireNonNull(transaction).remove(frag.getFragment());
                        iterator.remove();
                    }
                } else {
                    if(!frag.isLowPriority() && !frag.remainHidden()) {
                        hasPrimaryTimedFrags = true;
                    }
                }
            }
        }

        // The same replacement rule as in hideFragment applies, checked here with continue instead
        // of a single condition.
        if (needShowSomething) {
            iterator = statusFrags.iterator();
            while (iterator.hasNext()) {
                IStatusFragment frag = iterator.next().get();

                // By default show the first presented frag that isn't done
                if (frag.isDone() || frag.remainHidden() || (frag.isLowPriority() && hasPrimaryTimedFrags))
                    continue;

                if (doTransactions) {
                    Objects.requireNonNull(transaction).show(frag.getFragment());
                }

                break;
            }
        } else {
            // Nothing visible was removed here. If a pending primary fragment exists, the first
            // one in list order is attached if the fragment manager doesn't hold it yet, or shown
            // otherwise. Example: a tracked primary fragment that was never added gets added to
            // top_fragment_space.
            if(hasPrimaryTimedFrags) {
                iterator = statusFrags.iterator();
                while (iterator.hasNext()) {
                    IStatusFragment frag = iterator.next().get();

                    if (frag.isDone() || frag.remainHidden() || frag.isLowPriority())
                        continue;

                    if (doTransactions) {
                        // Attach the fragment if it isn't added yet
                        if (!frag.getFragment().isAdded()) {
                            Objects.requireNonNull(transaction).add(R.id.top_fragment_space, frag.getFragment());
                        } else {
                            Objects.requireNonNull(transaction).show(frag.getFragment());
                        }
                    }

                    break;
                }
            }
        }

        if (doTransactions) {
            Objects.requireNonNull(transaction).commit();
        }

        // Logs the list size and each entry's visible, done, low-priority and remainHidden state
        // after the commit.
        Timber.d("after updateState count: %s", statusFrags.size());
        if (statusFrags.size() > 0) {
            for (WeakReference<IStatusFragment> frag : statusFrags) {
                IStatusFragment fragment = frag.get();

                String logEntry = "frag: " + fragment.getFragment().getClass().getSimpleName() + " visible:" + fragment.isVisible() + " done:" + fragment.isDone() + " lowPriority:" + fragment.isLowPriority() + " remainHidden:" + fragment.remainHidden();

                Timber.d(logEntry);
            }
        }
    }

}
