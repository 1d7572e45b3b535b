package com.veldetia.smpl.registration;

/**
 * Registered on the SMS Retriever start task; a failed start changes no state here.
 */
final class SmsRetrieverUnavailableListener implements com.google.android.gms.tasks.OnFailureListener {

    final RegistrationManager manager;

    SmsRetrieverUnavailableListener(RegistrationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(Exception e) {
        // no SMS Retriever: the code is typed on the code screen
    }
}
