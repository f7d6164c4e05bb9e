package app.sticker

class LabeledText {
    var label: String?
    private var title: String

    constructor(label: String?, title: String) {
        this.label = label
        this.title = title
    }

    /**
     * Sets both fields to empty strings rather than null.
     */
    constructor() {
        this.label = ""
        this.title = ""
    }
}
