package app.files;

/**
 * Base of the file helpers.
 */
class FileBase {
}
