package com.veldetia.smpl.registration;

final class C2Closure implements com.google.android.gms.f.c_2<Void> {

    final RegistrationManager manager;

    C2Closure(RegistrationManager manager) {
        this.manager = manager;
    }

}
