// Stand-in for Google Play services' tasks: see OnSuccessListener.java.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
