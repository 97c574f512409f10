package pack.example.edward.book.Activities.Social.Home

/**
 * Top-level constant shared by every file in this package.
 */
const val numberElementOfPage = 10
