/*
 * A package-private class that declares no fields or methods.
 */
package ralroto.http;

class HttpRequest
{
}
