-- Table of DBCacheProvider. `key` is the primary key, so `replace into` overwrites by key;
-- `created` is set by the database and expiry counts from it.
create table if not exists db_cache (
  `key` varchar(255) not null primary key,
  `value` text,
  `group` varchar(64),
  `expires` int not null default 0,
  `created` timestamp not null default current_timestamp
);
