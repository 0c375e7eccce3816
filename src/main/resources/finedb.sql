create table if not exists operationConfig(name varchar(64) primary key, value int);
merge into operationConfig key(name) values ('monitor', 3), ('dump', 1);
