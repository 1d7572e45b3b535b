package com.veldetia.smpl.pojo;

public class PokeObj {
}
