package com.google.firebase;

public class f {
}
