// Stand-in of the host platform: the user service a filter builder may use for user variables.
package kd.bos.servicehelper.user;

public class UserService {
}
