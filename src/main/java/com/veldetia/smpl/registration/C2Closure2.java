package com.veldetia.smpl.registration;

final class C2Closure2 implements com.google.android.gms.tasks.OnFailureListener {

    final RegistrationManager manager;

    C2Closure2(RegistrationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(Exception e) {
        // no SMS Retriever: the code is typed on the code screen
    }
}
