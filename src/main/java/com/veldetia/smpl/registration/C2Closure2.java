package com.veldetia.smpl.registration;

final class C2Closure2 implements com.google.android.gms.f.b_2 {

    final RegistrationManager manager;

    C2Closure2(RegistrationManager manager) {
        this.manager = manager;
    }
}
