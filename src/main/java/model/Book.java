package model;

public class Book {
}
