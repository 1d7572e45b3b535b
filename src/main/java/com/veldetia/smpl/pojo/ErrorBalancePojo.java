package com.veldetia.smpl.pojo;

public class ErrorBalancePojo {

    private float balance;

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

}
