package com.google.firebase;

public class d_2 {
}
