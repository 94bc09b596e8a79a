-- Test users. Hashes made with Debian's python3-passlib 1.7.4, independently of this code:
--   python3 -c "from passlib.hash import phpass; print(phpass.using(rounds=13).hash(PASSWORD))"
-- alice: 'secret', bob: 'pässword' (hashed as UTF-8).
DELETE FROM wp_usermeta;
DELETE FROM wp_users;
INSERT INTO wp_users (ID, user_login, user_pass, user_nicename, user_email, user_registered, display_name) VALUES
    (1, 'alice', '$P$BlToRSn50fwFiy9cP3U/ILzy2yeMgv.', 'alice', 'alice@example.test', '2024-01-02 03:04:05', 'Alice Admin'),
    (2, 'bob', '$P$BxTTtMoR9tbrqKDDNySEG1RZ9sbhdR/', 'bob', 'bob@example.test', '2024-01-02 03:04:05', 'Bob');
INSERT INTO wp_usermeta (user_id, meta_key, meta_value) VALUES
    (1, 'wp_capabilities', 'a:1:{s:13:"administrator";b:1;}');
