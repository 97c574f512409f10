/*
 * Home tabs, each paired with a fixed title string.
 */
package pack.example.edward.book.Activities.Social.Home

enum class HomeScreen(val title: String) { NewEvent("EVENIMENTE"), MyEvent("EVENIMENTELE MELE"), Book("CARTE DE CÂNTĂRI") }
