// Stand-in for Google Play services' tasks (com.google.android.gms.tasks), part of the fused location
// stand-in: members the plug-in calls only. See the README's Stand-ins section.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
