/*
 * Button styles for the alerts: filled backgrounds or colored-text variants.
 */
package pack.example.edward.book.Activities.Social

enum class BtnType{
    fillRed,fillGreen,fillYellow,fillBlack,
    emptyRed,emptyGreen,emptyYellow
}
