package com.google.firebase;

public class ListFactory {
}
