package com.veldetia.smpl.registration;

/**
 * Registered on the SMS Retriever start task; a successful start needs no action here.
 */
final class SmsRetrieverStartedListener implements com.google.android.gms.tasks.OnSuccessListener<Void> {

    final RegistrationManager manager;

    SmsRetrieverStartedListener(RegistrationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(Void result) {
        // the SMS Retriever is listening; the code arrives through SmsRetrieverReceiver
    }

}
