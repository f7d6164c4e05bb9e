/*
 * Holds a nullable path and a private title; the no-argument constructor sets both to empty
 * strings.
 */
package app.sticker

class LabeledText {
    var path: String?
    private var title: String

    constructor(path: String?, title: String) {
        this.path = path
        this.title = title
    }

    constructor() {
        this.path = ""
        this.title = ""
    }
}
