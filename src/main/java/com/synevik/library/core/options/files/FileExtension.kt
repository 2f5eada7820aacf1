package com.synevik.library.core.options.files

/**
 * A group of file extensions the file picker offers under one name, e.g. "Docs" with pdf and txt.
 */
class FileExtension(val name: String, val extensions: Array<String>) {

    override fun equals(other: Any?): Boolean =
        other is FileExtension && name == other.name && extensions.contentEquals(other.extensions)

    override fun hashCode(): Int = 31 * name.hashCode() + extensions.contentHashCode()
}
