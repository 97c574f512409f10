/*
 * Declares an empty model class with no fields or methods.
 */
package pack.example.edward.book.Models;

public class BookList {
}
