/*
 * Response handler that returns a body only on success: a 200 status returns what AdHttp.readBody
 * reads, and every other status, including other 2xx codes and redirects, returns null without
 * reading the body.
 */
package jp.selmefen;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;

// ステータスコードが200の場合にBodyを取得する
final class StatusBodyHandler implements ResponseHandler
{
    final AdHttp owner;

    StatusBodyHandler(AdHttp http)
    {
        owner = http;
    }

    public Object handleResponse(HttpResponse response)
    {
        Object result = null;

        int status = response.getStatusLine().getStatusCode();

        switch (status)
        {
            case HttpStatus.SC_OK:
                result = AdHttp.readBody(response);
                break;
            default:
                break;
        }

        return result;
    }
}
