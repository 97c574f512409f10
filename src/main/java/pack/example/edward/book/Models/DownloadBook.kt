/*
 * Holds four mutable integer counters, each starting at zero.
 */
package pack.example.edward.book.Models

class DownloadBook {
    var colinde = 0
    var alteCantari = 0
    var scd = 0
    var poezii = 0
}
