package model;

public class SizeEntry {
}
