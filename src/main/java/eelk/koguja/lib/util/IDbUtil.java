package eelk.koguja.lib.util;

/**
 * Access rights that the database's check_user_* functions check.
 */
public interface IDbUtil
{
    /**
     * Permission asked of the database; the code is compared with the user's access level in the congregation (read
     * 0, write 1, admin 2). Deleting needs write access.
     */
    public enum Permission
    {
        Read(0),
        Write(1),
        Delete(1),
        Admin(2);

        private final int code;

        private Permission(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }
}
